/*
 * Renders the add button for the server list and its dropdown of import paths: subscription URL,
 * clipboard, QR scan, text file, a generated WARP profile and a manual server form. Each path
 * closes the menu first, then does its work in a coroutine on app.appScope and reports the outcome
 * only through platform toasts. The two remembered flags drive the UI: one opens the dropdown, the
 * other shows the URL dialog rendered below the Box.
 */
package com.velnovel.app.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.components.TextInputDialog
import com.velnovel.app.ui.theme.brand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The trigger, when given, takes priority over plain; it receives a callback that opens the menu,
 * so any composable can act as the button.
 */
@Composable
fun AddMenuButton(plain: Boolean = false, trigger: (@Composable ((() -> Unit) -> Unit))? = null) {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // Whether the dropdown is expanded; every item resets it before doing its work.
    var menu by remember { mutableStateOf(false) }
    // Shows the subscription URL dialog; it is set only by the first menu item and cleared only by
    // the dialog's onDismiss.
    var urlDialog by remember { mutableStateOf(false) }
    Box {
        if (trigger != null) {
            // A caller-supplied trigger opens the menu itself.
            trigger { menu = true }
        } else if (plain) {
            IconButton(onClick = { menu = true }, modifier = Modifier.size(46.dp)) {
                Icon(Icons.Rounded.Add, null, tint = brand, modifier = Modifier.size(24.dp))
            }
        } else {
            // The default style puts the same icon on a circular background tinted with Brand at
            // 14% alpha.
            IconButton(
                onClick = { menu = true },
                modifier = Modifier.clip(CircleShape).background(brand.copy(0.14f)),
            ) { Icon(Icons.Rounded.Add, null, tint = brand, modifier = Modifier.size(24.dp)) }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            MenuItem(R.string.servers_add_subscription, Icons.Filled.Link) {
                menu = false; urlDialog = true
            }
            MenuItem(R.string.servers_import_clipboard, Icons.Filled.ContentPaste) {
                menu = false
                // The clipboard is read before launching, so the text checked is whatever was on
                // it when the item was tapped.
                val t = platform.paste()
                if (t.isNullOrBlank()) platform.toast(app.getString(R.string.servers_clipboard_empty))
                else app.appScope.launch {
                    if (app.serverStore.addSubscription(t.trim()))
                        platform.toast(app.getString(R.string.notif_sub_added_title))
                    else platform.toast(app.getString(R.string.servers_invalid_url))
                }
            }
            MenuItem(R.string.servers_scan_qr, Icons.Filled.QrCodeScanner) {
                menu = false
                platform.scanQr { url ->
                    app.appScope.launch {
                        val u = url.trim()
                        // A hammer:// deep link is imported directly; anything else is a subscription URL.
                        if (u.startsWith("hammer://")) {
                            // The message is chosen from the raw text before importing and is only
                            // shown on success. For example, a link containing startdeploy yields
                            // the WARP-specific imported message.
                            val key = if (u.contains("startdeploy")) R.string.warp_added else R.string.hammer_import_success
                            when (app.serverStore.importDeepLink(u)) {
                                is ImportResult.Imported -> platform.toast(app.getString(key))
                                else -> platform.toast(app.getString(R.string.hammer_import_failed))
                            }
                        } else if (u.isNotEmpty()) {
                            if (app.serverStore.addSubscription(u))
                                platform.toast(app.getString(R.string.notif_sub_added_title))
                            else if (app.serverStore.probeSubscriptionCount(u) == 0)
                                platform.toast(app.getString(R.string.error_empty_subscription))
                            else platform.toast(app.getString(R.string.servers_invalid_url))
                        } else platform.toast(app.getString(R.string.servers_clipboard_empty))
                    }
                }
            }
            MenuItem(R.string.servers_import_file, Icons.Filled.FileOpen) {
                menu = false
                // A null result means the file could not be read; that is reported at once without
                // starting a coroutine.
                platform.pickTextFile { text ->
                    if (text == null) platform.toast(app.getString(R.string.servers_import_file_failed))
                    else app.appScope.launch {
                        val trimmed = text.trim()
                        // The text is treated as a full config if any line starts with proxies: or
                        // it contains the JSON key outbounds or type. Because only the whole text
                        // is trimmed, an indented proxies: line does not match.
                        if (trimmed.lineSequence().any { it.startsWith("proxies:") } || trimmed.contains("\"outbounds\"")
                            || trimmed.contains("\"type\"")) {
                            // importConfig signals its outcome in one string: null or blank means
                            // unrecognized, an ERROR: prefix carries a message, and anything else
                            // fills the done message. For example, ERROR:bad yaml is shown as bad
                            // yaml.
                            val r = app.serverStore.importConfig(trimmed)
                            when {
                                r.isNullOrBlank() ->
                                    platform.toast(app.getString(R.string.servers_unsupported))
                                r.startsWith("ERROR:") ->
                                    platform.toast(r.removePrefix("ERROR:"))
                                else ->
                                    platform.toast(app.getString(R.string.clash_import_done, r))
                            }
                        } else {
                            // Unlike the QR path, this probes before adding. A nonzero count
                            // followed by a failed add is reported as no nodes rather than
                            // invalid.
                            val count = app.serverStore.probeSubscriptionCount(trimmed)
                            if (count == 0) platform.toast(app.getString(R.string.servers_unsupported))
                            else if (app.serverStore.addSubscription(trimmed))
                                platform.toast(app.getString(R.string.notif_sub_added_title))
                            else platform.toast(app.getString(R.string.error_empty_subscription))
                        }
                    }
                }
            }
            MenuItem(R.string.servers_add_warp, Icons.Filled.Cloud) {
                menu = false
                // This toast appears immediately; generation runs afterwards in the coroutine, and
                // a second toast follows when baking finishes.
                platform.toast(app.getString(R.string.warp_generating))
                app.appScope.launch {
                    val out = app.warpEngine.generate()
                    // The deploy deep link needs the token and is built on Dispatchers.Default.
                    // Without a token, null is passed on to bakeWarpInitial.
                    val deploy = if (out.token != null)
                        withContext(Dispatchers.Default) { app.warpEngine.startdeployDeepLink(out.wgConf, out.token) }
                    else null
                    ConfigBake.bakeWarpInitial(app, out.wgConf, out.token, deploy, out.trial)
                    platform.toast(app.getString(R.string.warp_added))
                }
            }
            MenuItem(R.string.servers_add_server, Icons.Filled.Bolt) {
                // Null opens the server form with no existing server, as opposed to editing one.
                menu = false; nav.push(Route.ServerForm(null))
            }
        }
    }
    // The dialog sits outside the Box, so it does not depend on the dropdown staying open; the
    // menu has already been closed when the flag is set.
    if (urlDialog) {
        TextInputDialog(
            title = stringResource(R.string.servers_add_subscription),
            description = "",
            field = stringResource(R.string.sub_paste_url),
            placeholder = stringResource(R.string.servers_url_placeholder),
            confirmLabel = stringResource(R.string.alert_add),
            onConfirm = { u ->
                app.appScope.launch {
                    // Only surrounding whitespace is removed from the entered URL; an empty entry
                    // still goes to addSubscription, and a false result shows the invalid message.
                    if (app.serverStore.addSubscription(u.trim()))
                        platform.toast(app.getString(R.string.notif_sub_added_title))
                    else platform.toast(app.getString(R.string.servers_invalid_url))
                }
            },
            onDismiss = { urlDialog = false },
        )
    }
}
