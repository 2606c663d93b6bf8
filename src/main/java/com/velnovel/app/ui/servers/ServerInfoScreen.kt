/*
 * Shows one server's details, found by id in the repository's server list, and hosts the rename
 * and delete dialogs. Three remembered flags (showQr, rename, delete) are passed down to
 * ServerInfoActions, whose rows set them. This screen reacts to the flags by drawing the QR code
 * or opening a dialog. When the server's subscription has hideSettings, the address row and the QR
 * code are left out. renameServer writes the new name back through updateServers.
 */
package com.velnovel.app.ui.servers

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.components.ConfirmDialog
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.components.SettingsRow
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.components.TextInputDialog
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.connect.subscriptionTitle
import com.velnovel.app.ui.theme.Hammer

/**
 * One server's details (Route.ServerInfo) and what can be done with it ([ServerInfoActions]). A
 * subscription with hide-settings keeps its servers' address and config to itself.
 */
@Composable
fun ServerInfoScreen(id: String) {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    // Collecting the flow recomposes the screen on every list change, so a rename shows up in the
    // title and rows at once.
    val servers by app.repo.servers.collectAsState()
    // Gone once deleted; the screen is on its way out then.
    val server = servers.firstOrNull { it.id == id } ?: return
    val sub = app.repo.subscription(server.subscriptionId)
    // With no subscription, sub is null, locked is false and the subscription row below is
    // skipped.
    val locked = sub?.hideSettings ?: false
    // These flags live here rather than in ServerInfoActions, so the dialogs and QR code drawn by
    // this screen can read them.
    val showQr = remember { mutableStateOf(false) }
    val rename = remember { mutableStateOf(false) }
    val delete = remember { mutableStateOf(false) }
    SubScreen(server.name, onBack = { nav.pop() }) {
        SectionLabel(stringResource(R.string.servers_info))
        Group {
            InfoRow(stringResource(R.string.servers_name), server.name)
            RowDivider()
            InfoRow(stringResource(R.string.servers_protocol), server.protocolType)
            RowDivider()
            InfoRow(stringResource(R.string.servers_transport), server.networkType)
            if (!locked) {
                RowDivider()
                InfoRow(stringResource(R.string.servers_address), "${server.address}:${server.port}")
            }
            if (sub != null) {
                RowDivider()
                InfoRow(stringResource(R.string.sub_subscription), subscriptionTitle(sub))
            }
        }
        // The locked check here keeps the code hidden even while showQr is true.
        if (showQr.value && !locked) QrCode(server.link)
        // An empty label adds only the gap above the actions group.
        SectionLabel("")
        Group { ServerInfoActions(locked, platform, server, app, nav, showQr, rename, delete) }
    }
    if (rename.value) {
        TextInputDialog(
            stringResource(R.string.sub_edit_name), server.name,
            onConfirm = { v -> renameServer(app, id, v) },
            onDismiss = { rename.value = false },
        )
    }
    if (delete.value) {
        // The server is removed before the pop. The next recomposition then finds no server and
        // returns early.
        ConfirmDialog(
            stringResource(R.string.alert_delete) + "?", server.name, stringResource(R.string.alert_delete), destructive = true,
            onConfirm = { app.repo.removeServer(id); nav.pop() },
            onDismiss = { delete.value = false },
        )
    }
}

/** A blank name is ignored; otherwise the server keeps everything but its name. */
internal fun renameServer(app: com.velnovel.app.HammerApp, id: String, name: String) {
    // The blank check runs on the raw text, so "   " is ignored. A name like " Foo " passes the
    // check and is stored trimmed as "Foo". Only the entry whose id matches is replaced.
    if (name.isNotBlank()) app.repo.updateServers { list -> list.map { if (it.id == id) it.copy(name = name.trim()) else it } }
}

/**
 * A row without onClick, so it cannot be tapped, with the value shown at its end in secondary
 * text.
 */
@Composable
private fun InfoRow(title: String, value: String) {
    SettingsRow(title) {
        Text(value, color = Hammer.colors.secondaryText, fontSize = 15.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

// The link as a QR code, dark modules on white with the quiet zone around them.
@Composable
private fun QrCode(text: String) {
    // Asking for a 0 by 0 size makes ZXing return its smallest matrix, with one bit per module. An
    // encoding failure gives null, and then nothing is drawn. remember(text) encodes again only
    // when the link changes.
    val matrix = remember(text) { runCatching { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }.getOrNull() } ?: return
    Box(Modifier.fillMaxWidth().padding(top = 16.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(240.dp).background(Color.White).padding(12.dp)) {
            // The drawing area is 216 dp, which is 240 minus 12 dp of padding on each side. For a
            // 29-module matrix each cell is about 7.45 dp, not rounded, and the same cell size is
            // used for both axes.
            val cell = size.width / matrix.width
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                // Only set bits, the dark modules, are drawn; the white comes from the canvas
                // background.
                if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}
