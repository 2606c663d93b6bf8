package com.velnovel.app.ui.connect

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.components.BrandingImage
import com.velnovel.app.ui.components.ConfirmDialog
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.OptionDialog
import com.velnovel.app.ui.components.TextInputDialog
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.isLargeText
import com.velnovel.app.ui.theme.red

/**
 * Draws the header card for one subscription group and hosts every action on that subscription:
 * collapsing, refresh, the overflow menu and the dialogs the menu opens. The count is handed on to
 * SubscriptionMeta and the key is what toggleCollapsed receives. All the local flags below live
 * only while this header is in composition, so an open dialog or menu is lost if the group scrolls
 * out and is disposed.
 */
@Composable
private fun SubscriptionHeader(sub: Subscription, count: Int, collapsed: Boolean, key: String) {
    // Used only by the send-to-TV menu entry to push its route.
    val nav = LocalNav.current
    // With large text the title may take two lines and the group and refresh buttons
    // move into the overflow menu.
    val largeText = isLargeText()
    val app = rememberApp()
    val platform = LocalPlatform.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Each flag drives one piece of UI. Menu items set a flag, and the matching dialog at the end
    // of this function is shown while it is true.
    var menuOpen by remember { mutableStateOf(false) }
    var rename by remember { mutableStateOf(false) }
    var editUrl by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Drives the spinner that replaces the refresh button. Its setter is passed as a lambda to
    // refreshSubscription and editUrlSubmitted, so those helpers can switch the spinner on and
    // off.
    var refreshing by remember { mutableStateOf(false) }
    var groupDialog by remember { mutableStateOf(false) }
    // Consent prompt for the help-improve option.
    var helpConsent by remember { mutableStateOf(false) }
    // Set only from the report menu entry, and only when help-improve is already on.
    var reportDialog by remember { mutableStateOf(false) }
    // Telemetry affordances only exist for panels that advertise the capabilities.
    val telemetryCapable = sub.hasFeature("report") || sub.hasFeature("health")
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block below.
    val collapsedState = stringResource(if (collapsed) R.string.a11y_collapsed else R.string.a11y_expanded)

    Column(
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(Hammer.radiusLarge))
            .background(Hammer.colors.surface.copy(alpha = if (Hammer.colors.isDark) 0.92f else 1f))
            .border(
                0.5.dp,
                if (Hammer.colors.isDark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.08f),
                RoundedCornerShape(Hammer.radiusLarge),
            )
            // The whole strip toggles collapsing and is announced as a button.
            .clickable(role = Role.Button) { toggleCollapsed(app, key) }
            // Only this container's description and state are set; the menu button keeps its own semantics.
            .semantics(mergeDescendants = false) {
                // The container's spoken label comes from headerDescription, while collapsedState
                // supplies the separate expanded or collapsed state.
                contentDescription = headerDescription(sub)
                stateDescription = collapsedState
            }
            .padding(start = 18.dp, end = 6.dp, top = 12.dp, bottom = 14.dp)
            .animateContentSize(),
    ) {
        // Layout from left to right: logo, title with pin, group-mode button, refresh button or
        // spinner, overflow menu, then the chevron if the subscription is collapsible.
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandingImage(
                url = sub.logoUrl,
                modifier = Modifier.padding(end = 10.dp).size(36.dp).clip(CircleShape),
            )
            // Constrain the title so the trailing buttons stay on screen.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight with fill = false lets the title shrink and ellipsize but not
                // stretch. The pin then sits right after the text instead of at the far edge.
                Text(
                    subscriptionTitle(sub),
                    color = Hammer.colors.primaryText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = if (largeText) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The pin is decorative, so it has no content description; the pinned state is not
                // announced from here.
                if (sub.pinned) {
                    Icon(
                        Icons.Filled.PushPin, contentDescription = null,
                        tint = Hammer.colors.secondaryText,
                        modifier = Modifier.padding(start = 6.dp).size(16.dp).rotate(45f),
                    )
                }
            }
            // Group mode button; with large text it is in the overflow menu instead.
            if (!largeText) {
                // Only opens the dialog; the chosen mode is applied in the dialog's onSelect.
                IconButton(onClick = { groupDialog = true }) {
                    Icon(
                        Icons.AutoMirrored.Filled.Sort,
                        contentDescription = groupModeLabel(),
                        tint = Hammer.colors.secondaryText,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            // The spinner shows whenever a refresh is running, even in large-text mode where no
            // refresh button was in the row. A refresh started from the overflow menu therefore
            // still shows progress in the row.
            if (refreshing) {
                // The spinner takes the same 48dp slot as the button it replaces.
                Box(
                    modifier = Modifier.size(48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Sized to 18dp to match the icon it replaces, inside the 48dp touch slot.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = Hammer.colors.secondaryText,
                    )
                }
            } else if (!largeText) {
                // With large text, refreshing is only offered in the overflow menu.
                IconButton(
                    onClick = { refreshSubscription(app, refreshing = { refreshing = it }, sub, platform) },
                    modifier = Modifier.size(48.dp),
                ) {
                    // Tapping starts the refresh, and the refreshing setter then swaps this button
                    // for the spinner until the helper clears it.
                    Icon(Icons.Filled.Refresh, contentDescription = refreshLabel(),
                        tint = Hammer.colors.secondaryText, modifier = Modifier.size(20.dp))
                }
            }
            // The Box anchors the DropdownMenu to the overflow button so the menu opens next to
            // it.
            Box {
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier.size(48.dp),
                ) {
                    // The three-dot overflow button; its description comes from menuLabel.
                    Icon(Icons.Filled.MoreVert, contentDescription = menuLabel(), tint = Color.White.copy(alpha = 0.70f), modifier = Modifier.size(20.dp))
                }
                // Every entry sets menuOpen to false before doing its work, so the menu closes
                // even when the action opens a dialog or leaves the screen.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Same refresh path as the row button, so the spinner appears in the row.
                    MenuItem(R.string.sub_refresh_now, Icons.Filled.Refresh) {
                        menuOpen = false
                        refreshSubscription(app, refreshing = { refreshing = it }, sub, platform)
                    }
                    // Group mode moves into the menu only when large text has removed its button
                    // from the row.
                    if (largeText) {
                        MenuItem(R.string.settings_group_mode, Icons.AutoMirrored.Filled.Sort) {
                            menuOpen = false
                            groupDialog = true
                        }
                    }
                    // Pings only the servers of this subscription that are in the repository's
                    // current visible list. Servers filtered out of that list are not pinged.
                    MenuItem(R.string.ping_button, Icons.Filled.NetworkCheck) {
                        menuOpen = false
                        val list = app.repo.visible.value.filter { it.subscriptionId == sub.id }
                        app.userPing(list)
                    }
                    // Opens the send-to-TV screen scoped to this subscription's id.
                    MenuItem(R.string.send_tv_title, Icons.Filled.Tv) {
                        menuOpen = false; nav.push(Route.SendToTv(subscriptionId = sub.id))
                    }
                    // Rename and edit-URL only raise flags; their text dialogs are composed below
                    // the card.
                    MenuItem(R.string.sub_edit_name, Icons.Filled.Edit) { menuOpen = false; rename = true }
                    MenuItem(R.string.sub_edit_url, Icons.Filled.Link) { menuOpen = false; editUrl = true }
                    // The URL goes to the clipboard marked sensitive, then a toast confirms the
                    // copy.
                    MenuItem(R.string.sub_copy_url, Icons.Filled.ContentCopy) {
                        menuOpen = false; platform.copy(sub.url, sensitive = true); platform.toast(app.getString(R.string.sub_url_copied))
                    }
                    // The label and icon show the action, not the state: a hidden URL offers
                    // "show" with the visible-eye icon, and the reverse.
                    MenuItem(
                        if (sub.isHidden) R.string.sub_show_url else R.string.sub_hide_url,
                        if (sub.isHidden) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                    ) {
                        menuOpen = false
                        // Rewrites the list by matching the id and flipping only that entry's
                        // isHidden. If the id is no longer present, the list comes back unchanged.
                        app.repo.updateSubscriptions { it.map { s -> if (s.id == sub.id) s.copy(isHidden = !s.isHidden) else s } }
                    }
                    // Auto-update toggle.
                    DropdownMenuItem(
                        text = { Text(autoUpdateLabel(), color = Hammer.colors.primaryText) },
                        onClick = {
                            menuOpen = false
                            app.repo.updateSubscriptions { it.map { s -> if (s.id == sub.id) s.copy(autoUpdate = !s.autoUpdate) else s } }
                        },
                        leadingIcon = {
                            Text(
                                if (sub.autoUpdate) "↻" else "―",
                                color = Hammer.colors.secondaryText,
                                fontSize = 20.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 20.sp,
                                modifier = Modifier.requiredSize(24.dp),
                            )
                        },
                    )
                    // Info link, falling back to the web page URL.
                    val infoUrl = sub.subInfoButtonLink ?: sub.webPageUrl
                    // The info link is preferred over the web page. For example, a null
                    // subInfoButtonLink with a webPageUrl set opens the web page. When both are
                    // null, no entry is shown.
                    if (infoUrl != null) {
                        DropdownMenuItem(
                            text = { Text(infoLabel(sub), color = Hammer.colors.primaryText) },
                            onClick = { menuOpen = false; platform.openUrl(infoUrl) },
                            leadingIcon = { Icon(Icons.Filled.Language, contentDescription = null,
                                tint = Hammer.colors.secondaryText, modifier = Modifier.size(20.dp)) },
                        )
                    }
                    // Copied into a local so the non-null check also holds inside the onClick
                    // lambda.
                    val supportUrl = sub.supportUrl
                    if (supportUrl != null) {
                        DropdownMenuItem(
                            text = { Text(supportLabel(), color = Hammer.colors.primaryText) },
                            onClick = { menuOpen = false; platform.openUrl(supportUrl) },
                            leadingIcon = { Icon(Icons.AutoMirrored.Filled.Help, contentDescription = null,
                                tint = Hammer.colors.secondaryText, modifier = Modifier.size(20.dp)) },
                        )
                    }
                    // Renew entry, only when renewing is allowed and the subscription has a renew URL.
                    if (renewAllowed) {
                        // Both conditions must hold: renewAllowed must be true and the
                        // subscription must carry a renewUrl.
                        val renewUrl = sub.renewUrl
                        if (renewUrl != null) {
                            DropdownMenuItem(
                                text = { Text(renewLabel(), color = Hammer.colors.primaryText) },
                                onClick = { menuOpen = false; platform.openUrl(renewUrl) },
                                leadingIcon = { Icon(Icons.Filled.Language, contentDescription = null,
                                    tint = Hammer.colors.secondaryText, modifier = Modifier.size(20.dp)) },
                            )
                        }
                    }
                    // Help-improve toggle: turning it on goes through the consent dialog.
                    if (telemetryCapable) {
                        // Telemetry capability means the subscription has the "report" or "health"
                        // feature. Turning help-improve off writes straight to the repository and
                        // clears telemetry for this id. Turning it on only opens the consent
                        // dialog, and the write happens in that dialog's onConfirm.
                        DropdownMenuItem(
                            text = { Text(helpImproveLabel(), color = Hammer.colors.primaryText) },
                            onClick = {
                                menuOpen = false
                                if (sub.helpImprove) {
                                    app.repo.updateSubscriptions { it.map { s -> if (s.id == sub.id) s.copy(helpImprove = false) else s } }
                                    // Opting out also drops what was collected for this subscription.
                                    app.panel.telemetry.forget(sub.id)
                                } else helpConsent = true
                            },
                            leadingIcon = {
                                Icon(
                                    if (sub.helpImprove) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                                    contentDescription = null,
                                    tint = Hammer.colors.secondaryText, modifier = Modifier.size(20.dp),
                                )
                            },
                        )
                    }
                    // Needs the "report" feature. Without help-improve, a toast asks for consent
                    // and no dialog opens.
                    if (sub.hasFeature("report")) {
                        MenuItem(R.string.panel_report, Icons.Filled.Edit) {
                            menuOpen = false
                            // Reports need consent first.
                            if (sub.helpImprove) reportDialog = true
                            else platform.toast(app.getString(R.string.panel_report_needs_consent))
                        }
                    }
                    // Separates the destructive delete entry from the other actions.
                    HorizontalDivider()
                    // The let returns red, so the delete entry is tinted red. It only raises the
                    // confirmation flag.
                    MenuItem(R.string.sub_delete, Icons.Filled.Delete, androidx.compose.ui.graphics.Color.Unspecified.let { red }) {
                        menuOpen = false; confirmDelete = true
                    }
                }
            }
            // The chevron is only an indicator shown for collapsible subscriptions. The whole card
            // calls toggleCollapsed on any tap, whatever its collapsible flag.
            if (sub.collapsible) Chevron(collapsed)
        }
        // Meta lines under the title use the count passed in. The end padding keeps them clear of
        // the card edge.
        Column(modifier = Modifier.padding(end = 12.dp)) { SubscriptionMeta(sub, count) }
    }

    // The modes list must stay in the same order as the three options, because the chosen index is
    // mapped back through it by groupModeSelected.
    if (groupDialog) {
        // Index 0 is "subscription", 1 is "country" and 2 is "flat".
        val modes = listOf("subscription", "country", "flat")
        // indexOf gives -1 for a stored mode that is not in the list, and coerceAtLeast(0) then
        // preselects "subscription". For example, groupMode "country" selects index 1, while an
        // unknown value selects 0.
        OptionDialog(
            stringResource(R.string.settings_group_mode),
            listOf(
                com.velnovel.app.ui.components.Option(stringResource(R.string.group_subscription)),
                com.velnovel.app.ui.components.Option(stringResource(R.string.group_country)),
                com.velnovel.app.ui.components.Option(stringResource(R.string.group_flat)),
            ),
            selected = modes.indexOf(app.settings.groupMode).coerceAtLeast(0),
            description = stringResource(R.string.desc_group_mode),
            onSelect = { index -> groupModeSelected(app, modes, index) },
            onDismiss = { groupDialog = false },
        )
    }
    // Confirming rewrites the list through helpImproveEnabled for this subscription. Dismissing
    // clears the flag, and nothing else changes.
    if (helpConsent) {
        ConfirmDialog(
            title = stringResource(R.string.panel_help),
            message = stringResource(R.string.panel_help_desc),
            confirmLabel = stringResource(R.string.panel_help_on),
            onConfirm = { app.repo.updateSubscriptions { helpImproveEnabled(sub, it) } },
            onDismiss = { helpConsent = false },
        )
    }
    // The lambda clears the flag, and that is how the report dialog closes.
    if (reportDialog) {
        ReportDialog(sub) { reportDialog = false }
    }
    // The rename dialog is prefilled with the stored name, not the displayed title. The entered
    // text goes to renameSubscription.
    if (rename) {
        TextInputDialog(stringResource(R.string.sub_edit_name), sub.name, onConfirm = { v -> renameSubscription(app, sub, v) }, onDismiss = { rename = false })
    }
    // The refreshing setter is handed to editUrlSubmitted, so submitting a new URL can drive the
    // same row spinner as a refresh.
    if (editUrl) {
        TextInputDialog(
            stringResource(R.string.sub_edit_url), sub.url,
            onConfirm = { v -> editUrlSubmitted(app, sub, { refreshing = it }, platform, v) },
            onDismiss = { editUrl = false },
        )
    }
    // The message shows the display title so the user sees which subscription goes. Confirming
    // removes it by id from the repository.
    if (confirmDelete) {
        ConfirmDialog(
            title = stringResource(R.string.sub_delete_confirm_title),
            message = stringResource(R.string.sub_delete_confirm_msg, subscriptionTitle(sub)),
            confirmLabel = stringResource(R.string.alert_delete),
            destructive = true,
            onConfirm = { app.repo.removeSubscription(sub.id) },
            onDismiss = { confirmDelete = false },
        )
    }
}
