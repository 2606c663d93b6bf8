/*
 * Builds the action rows of a server's info section as a ColumnScope extension, so it must be
 * called inside a Column. Each click either acts at once through PlatformActions (clipboard, share
 * sheet, file export) or flips a MutableState flag owned by the caller that opens the QR view,
 * rename dialog or delete dialog. Editing instead pushes a form route. A divider goes before every
 * row except the first shown one, so hidden rows never leave doubled separators.
 */
package com.velnovel.app.ui.servers

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.model.Server
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.PlatformActions
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.theme.red

// Info section rows. Copy, share, QR and JSON export are hidden when
// locked; the edit form is also hidden for XrayJSON servers, whose
// config lives entirely in the raw JSON. Rename and delete are always
// shown.
@Composable
fun ColumnScope.ServerInfoActions(
    locked: Boolean,
    platform: PlatformActions,
    server: Server,
    app: HammerApp,
    nav: com.velnovel.app.ui.Navigator,
    showQr: androidx.compose.runtime.MutableState<Boolean>,
    rename: androidx.compose.runtime.MutableState<Boolean>,
    delete: androidx.compose.runtime.MutableState<Boolean>
) {
    if (!locked) {
    // Click lambdas are remembered, keyed on the values they capture, so a different server or
    // platform yields a fresh lambda rather than a stale one.
    NavRow(
        title = stringResource(R.string.servers_copy_config),
        icon = Icons.Filled.ContentCopy,
        chevron = false,
        onClick = remember(platform, server, app) { {
            platform.copy(server.link, sensitive = true)
            platform.toast(app.getString(R.string.alert_copied))
        } },
    )
    RowDivider()
    NavRow(
        title = stringResource(R.string.x_share),
        icon = Icons.Filled.Share,
        chevron = false,
        onClick = remember(platform, server) { { platform.share(server.link, server.name) } },
    )
    // QR only for links short enough to encode
    if (server.link.length < 2400) {
        RowDivider()
        NavRow(
            title = stringResource(R.string.x_show_qr),
            icon = Icons.Filled.Code,
            chevron = false,
            onClick = remember { { showQr.value = !showQr.value } },
        )
    }
    RowDivider()
    NavRow(
        title = stringResource(R.string.form_export_json),
        icon = Icons.Filled.Code,
        chevron = false,
        onClick = remember(app, server, platform, this) { {
            val br = com.velnovel.app.core.xray.XrayConfigBuilder(
                com.velnovel.app.core.xray.BuildOptions.from(app.settings, null),
            )
            // XrayJSON servers keep their whole config in the link, so it is built from that text;
            // every other protocol is built from the Server fields.
            val json = if (server.protocolType == "XrayJSON") br.buildRuntimeFromProvider(server.link)
                       else br.buildRuntime(server)
            // A null build result shares nothing and shows no message.
            if (json != null) {
                // Truncates to 40 characters first, then replaces anything but letters, digits,
                // underscore or hyphen; "My Server #1" becomes "My_Server__1".
                val base = server.name.take(40).replace(Regex("[^\\p{L}\\p{N}_-]"), "_")
                // Pretty-prints with two-space indent; if the text fails to parse as a JSON
                // object, the raw string is shared unchanged.
                platform.shareFile("$base.json", runCatching {
                    org.json.JSONObject(json).toString(2)
                }.getOrDefault(json))
            }
        } },
    )
    RowDivider()
    }
    NavRow(
        title = stringResource(R.string.sub_edit_name),
        icon = Icons.Filled.Edit,
        chevron = false,
        onClick = remember { { rename.value = true } },
    )
    // This row keeps its chevron because it opens a new screen.
    if (!locked && server.protocolType != "XrayJSON") {
        RowDivider()
        NavRow(
            title = stringResource(R.string.x_edit),
            icon = Icons.Filled.Edit,
            onClick = remember(nav, server) { { nav.push(Route.ServerForm(server.id)) } },
        )
    }
    RowDivider()
    // Only raises the caller's flag; the actual deletion happens wherever that flag is observed.
    NavRow(
        title = stringResource(R.string.alert_delete),
        icon = Icons.Filled.Delete,
        onClick = remember { { delete.value = true } },
        iconBackground = red,
        iconTint = red,
        chevron = false,
    )
}
