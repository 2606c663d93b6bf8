/*
 * Draws one server entry of a grouped list as a rounded card segment, with a compact single-row
 * layout or, when large text is on, a stacked layout. A tap either goes to the caller's onPick or
 * to app.coordinator.select, sometimes by way of a three-choice dialog. A long press opens a
 * dropdown of actions for that server. Four remembered booleans drive the menu, the switch dialog,
 * the delete dialog and an in-row ping spinner, and each menu action closes the menu before it
 * acts. Callers pass first and last so that only the ends of a group get rounded corners and
 * dividers sit between rows.
 */
package com.velnovel.app.ui.connect

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.clip
import com.velnovel.app.R
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.ping.PingResult
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.components.ConfirmDialog
import com.velnovel.app.ui.components.serverSubtitle
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.isLargeText
import com.velnovel.app.ui.theme.red
import kotlinx.coroutines.launch

/**
 * ping is the latest result or null. checking marks a sweep in progress and shows the pending
 * state only while ping is still null, so an older result stays visible during a new sweep.
 * selected switches the row to the brand palette with white text.
 */
@Composable
fun ServerRow(
    s: Server,
    ping: PingResult?,
    selected: Boolean,
    checking: Boolean,
    first: Boolean = true,
    last: Boolean = true,
    onPick: (() -> Unit)? = null,
) {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()

    // These flags are remembered per row and are lost when the row leaves composition. menu shows
    // the dropdown, confirmSwitch and delete show the two dialogs, and pinging swaps the ping pill
    // for a spinner.
    val menu = remember { mutableStateOf(false) }
    val confirmSwitch = remember { mutableStateOf(false) }
    val delete = remember { mutableStateOf(false) }
    val pinging = remember { mutableStateOf(false) }

    // A tap hands the row to onPick when given, otherwise switches to it (asking first unless told not to).
    fun choose() {
        if (onPick != null) {
            onPick()
        } else if (app.settings.autoReconnectOnSwitch) {
            app.coordinator.select(s, true)
        } else {
            confirmSwitch.value = true
        }
    }

    // A server whose subscription has hideSettings set is locked, and the copy and edit menu
    // entries are left out. A missing subscription (null) counts as unlocked.
    val sub = app.repo.subscription(s.subscriptionId)
    val locked = sub?.hideSettings ?: false
    val r = Hammer.radiusLarge
    // Corners round only at the ends of a group. A lone row, with first and last both true (the
    // defaults), is fully rounded. A middle row, with both false, is square, so stacked rows read
    // as one card.
    val shape = RoundedCornerShape(
        topStart = if (first) r else 0.dp,
        topEnd = if (first) r else 0.dp,
        bottomEnd = if (last) r else 0.dp,
        bottomStart = if (last) r else 0.dp,
    )
    // The background animates between brand and the surface colour. The surface is slightly
    // see-through: 0.75 alpha in the dark theme and 0.9 in the light one.
    val bg by animateColorAsState(
        if (selected) brand else Hammer.colors.surface.copy(alpha = if (Hammer.colors.isDark) 0.75f else 0.9f),
        label = "row",
    )
    val fg = if (selected) Color.White else Hammer.colors.primaryText
    val fg2 = if (selected) Color.White.copy(alpha = 0.92f) else Hammer.colors.secondaryText
    // large picks the layout below. The large layout stacks name, subtitle and ping line
    // vertically and allows more lines for each text.
    val large = isLargeText

    Box {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(shape)
                .background(bg),
        ) {
            // Both layouts share this one modifier, so tap, long press and the selected semantics
            // behave the same in each. The long-press label gives accessibility services a named
            // action for opening the menu.
            val tap = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    role = Role.Button,
                    onLongClickLabel = stringResource(R.string.a11y_more),
                    onLongClick = { menu.value = true },
                    onClick = { choose() },
                )
                .semantics { this.selected = selected }
            if (!large) {
                Row(
                    modifier = tap
                        .heightIn(min = 64.dp)
                        .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An empty countryFlag falls back to a fixed glyph, so the leading column
                    // never collapses.
                    Text(s.countryFlag.ifEmpty { "\ud83c\udf10" }, fontSize = 28.sp)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(s.name, Modifier.weight(1f), color = fg, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                                overflow = TextOverflow.Ellipsis, maxLines = 2)
                            if (s.isFavorite) Icon(
                                Icons.Filled.Star, null,
                                Modifier.padding(start = 4.dp).size(14.dp),
                                tint = if (selected) Color.White else amber,
                            )
                        }
                        // serverDescription is shown whenever it is non-null, even when it is
                        // empty. Only null falls back to serverSubtitle.
                        Text(
                            s.serverDescription ?: serverSubtitle(s),
                            modifier = Modifier.padding(top = 2.dp),
                            color = fg2, fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis, maxLines = 2,
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    // While a manual ping from the menu is running, a spinner replaces the pill.
                    if (pinging.value) {
                        CircularProgressIndicator(Modifier.size(14.dp), color = fg, strokeWidth = 1.5.dp)
                    } else {
                        PingPill(ping, checking && ping == null, onBrand = selected)
                    }
                    // The info button handles its own click, so tapping it opens the info screen
                    // without choosing the row.
                    IconButton(onClick = { nav.push(Route.ServerInfo(s.id)) }) {
                        Icon(
                            Icons.Outlined.Info, stringResource(R.string.servers_info),
                            tint = if (selected) Color.White.copy(alpha = 0.85f) else Hammer.colors.secondaryText,
                        )
                    }
                }
            } else {
                // The padding comes after the click modifier, so the padded margin is still part
                // of the tap target.
                Column(tap.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        // Flag and name share one Text here, so a long name wraps under the flag
                        // for up to four lines.
                        Text(
                            "${s.countryFlag.ifEmpty { "\ud83c\udf10" }}  ${s.name}",
                            Modifier.weight(1f),
                            color = fg, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis, maxLines = 4,
                        )
                        if (s.isFavorite) Icon(
                            Icons.Filled.Star, null,
                            Modifier.padding(start = 6.dp, top = 4.dp).size(16.dp),
                            tint = if (selected) Color.White else amber,
                        )
                    }
                    Text(
                        s.serverDescription ?: serverSubtitle(s),
                        modifier = Modifier.padding(top = 4.dp),
                        color = fg2, fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 3,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (pinging.value) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = fg, strokeWidth = 2.dp)
                        } else {
                            PingPill(ping, checking && ping == null, onBrand = selected)
                        }
                        Spacer(Modifier.weight(1f))
                        // sizeIn keeps the info button at least 48 dp each way around the larger
                        // 26 dp icon.
                        IconButton(
                            onClick = { nav.push(Route.ServerInfo(s.id)) },
                            modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
                        ) {
                            Icon(
                                Icons.Outlined.Info, stringResource(R.string.servers_info),
                                Modifier.size(26.dp),
                                tint = if (selected) Color.White.copy(alpha = 0.85f) else Hammer.colors.secondaryText,
                            )
                        }
                    }
                }
            }
            // Every row except the last draws a divider. Its inset is 56 dp in the compact layout,
            // where the flag column leads, and 16 dp in the large one. On a selected row the
            // divider is a faint white so it shows against brand.
            if (!last) HorizontalDivider(
                modifier = Modifier.padding(start = if (large) 16.dp else 56.dp),
                thickness = 0.5.dp,
                color = if (selected) Color.White.copy(alpha = 0.1f) else Hammer.colors.separator,
            )
        }

        // The menu sits in the Box next to the Column so it anchors to this row. Every entry
        // clears menu first, so the menu closes even when the action navigates or opens a dialog.
        DropdownMenu(menu.value, onDismissRequest = { menu.value = false }) {
            MenuItem(R.string.servers_quick_connect, Icons.Filled.PlayArrow, green) {
                menu.value = false; app.coordinator.connect(s)
            }
            MenuItem(R.string.ping_button, Icons.Filled.NetworkCheck) {
                // pinging is set before the launch so the spinner appears at once. The coroutine
                // runs in the row's scope and clears the flag after pingServer returns.
                menu.value = false; pinging.value = true
                scope.launch { app.pingServer(s); pinging.value = false }
            }
            // Label and icon flip with isFavorite: a favourite offers unfavourite with the empty
            // star, and any other server offers favourite with the filled star.
            MenuItem(
                if (s.isFavorite) R.string.servers_unfavorite else R.string.servers_favorite,
                if (s.isFavorite) Icons.Filled.StarBorder else Icons.Filled.Star,
            ) { menu.value = false; app.repo.toggleFavorite(s.id) }
            MenuItem(R.string.servers_info, Icons.Filled.Info) {
                menu.value = false; nav.push(Route.ServerInfo(s.id))
            }
            if (!locked) {
                MenuItem(R.string.servers_copy_config, Icons.Filled.ContentCopy) {
                    // Copies the server's link and confirms it with a toast built from the app's
                    // string resource.
                    menu.value = false; platform.copy(s.link, true); platform.toast(app.getString(R.string.alert_copied))
                }
            }
            // Edit is also hidden when protocolType is "XrayJSON", so those servers never reach
            // ServerForm from this menu, even when unlocked.
            if (!locked && s.protocolType != "XrayJSON") {
                MenuItem(R.string.x_edit, Icons.Filled.Edit) {
                    menu.value = false; nav.push(Route.ServerForm(s.id))
                }
            }
            HorizontalDivider()
            // Delete only raises the delete flag. Removal waits for the confirm dialog below.
            MenuItem(R.string.alert_delete, Icons.Filled.Delete, red) { menu.value = false; delete.value = true }
        }
    }

    // The first button selects with true. The second does the same and also stores
    // autoReconnectOnSwitch = true, so later taps skip this dialog through choose. The third
    // selects with false. Dismissing only closes the dialog.
    if (confirmSwitch.value) {
        AlertDialog(
            onDismissRequest = { confirmSwitch.value = false },
            confirmButton = {
                Column {
                    TextButton(onClick = { confirmSwitch.value = false; app.coordinator.select(s, true) }) {
                        Text(stringResource(R.string.switch_reconnect))
                    }
                    TextButton(onClick = {
                        confirmSwitch.value = false
                        app.settings.autoReconnectOnSwitch = true
                        app.coordinator.select(s, true)
                    }) { Text(stringResource(R.string.switch_reconnect_always)) }
                    TextButton(onClick = { confirmSwitch.value = false; app.coordinator.select(s, false) }) {
                        Text(stringResource(R.string.switch_select_only))
                    }
                }
            },
            title = { Text(stringResource(R.string.switch_title)) },
            text = { Text(stringResource(R.string.switch_message, s.name)) },
        )
    }
    // The title is the delete label with a question mark, and the body is the server name.
    // Confirming removes the server by its id.
    if (delete.value) {
        ConfirmDialog(
            stringResource(R.string.alert_delete) + "?", s.name, stringResource(R.string.alert_delete), destructive = true,
            onConfirm = { app.repo.removeServer(s.id) },
            onDismiss = { delete.value = false },
        )
    }
}
