/*
 * Private helpers behind the connect screen's server list. They read and write flags that the
 * caller keeps in MutableState objects, for the subscription header dialogs, the report dialog,
 * server row menus and the add menu. The other helpers change subscriptions through app.repo,
 * change app.settings, or pick a server through app.coordinator. None of them keep state of their
 * own.
 */
package com.velnovel.app.ui.connect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import com.velnovel.app.HammerApp
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.ui.PlatformActions
import kotlinx.coroutines.launch

/**
 * Each flag has a one-argument overload that reads the state and a two-argument overload that
 * writes it. The same pair pattern repeats for every dialog, menu and progress flag below.
 */
private fun subscriptionHeaderGroupDialog(groupDialog: MutableState<Boolean>) = groupDialog.value
private fun subscriptionHeaderGroupDialog(groupDialog: MutableState<Boolean>, value: Boolean) { groupDialog.value = value }
private fun subscriptionHeaderConsentDialog(consentDialog: MutableState<Boolean>) = consentDialog.value
private fun subscriptionHeaderConsentDialog(consentDialog: MutableState<Boolean>, value: Boolean) { consentDialog.value = value }
private fun subscriptionHeaderReportDialog(reportDialog: MutableState<Boolean>) = reportDialog.value
private fun subscriptionHeaderReportDialog(reportDialog: MutableState<Boolean>, value: Boolean) { reportDialog.value = value }
private fun SemanticsPropertyReceiver.subscriptionHeaderStateDescription(sub: Subscription, value: String) {
    // Only collapsible subscriptions get a state description. Others leave the property unset.
    if (sub.collapsible) stateDescription = value
}
private fun subscriptionHeaderSetGroupMode(app: HammerApp, modes: List<String>, index: Int) {
    // The index must be within modes, or the list lookup throws.
    app.settings.groupMode = modes[index]
}
/**
 * Returns a new list of the same size and order, with autoGroup set only on entries whose id
 * matches. If nothing matches, every entry is unchanged.
 */
private fun subscriptionHeaderCopyMatching(sub: Subscription, l: List<Subscription>): List<Subscription> = l.map {
    if (it.id == sub.id) it.copy(autoGroup = true) else it
}
private fun subscriptionHeaderRename(app: HammerApp, sub: Subscription, name: String) {
    // Blank names are ignored. Otherwise every entry with this id is renamed in the repository.
    if (name.isNotBlank()) app.repo.updateSubscriptions { list -> list.map { if (it.id == sub.id) it.copy(name = name) else it } }
}
// Only http(s) addresses are accepted; the subscription is refreshed right after the change.
private fun subscriptionHeaderSetUrl(
    app: HammerApp,
    sub: Subscription,
    refreshing: MutableState<Boolean>,
    platform: PlatformActions,
    u: String,
) {
    // Any other input leaves the list untouched and starts no refresh.
    if (u.startsWith("http")) {
        app.repo.updateSubscriptions { list -> list.map { if (it.id == sub.id) it.copy(url = u) else it } }
        subscriptionHeaderRefresh(app, refreshing, sub, platform)
    }
}

private fun reportDialogComment(comment: MutableState<String>) = comment.value
private fun reportDialogComment(comment: MutableState<String>, value: String) { comment.value = value }
private fun reportDialogSending(sending: MutableState<Boolean>) = sending.value
private fun reportDialogSending(sending: MutableState<Boolean>, value: Boolean) { sending.value = value }
// The dialog cannot be dismissed while a report is being sent.
private fun reportDialogOnDismiss(onDismiss: () -> Unit, sending: MutableState<Boolean>) {
    if (!reportDialogSending(sending)) onDismiss()
}

private fun serverRowMenu(menu: MutableState<Boolean>) = menu.value
private fun serverRowMenu(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }
private fun serverRowConfirmSwitch(confirmSwitch: MutableState<Boolean>) = confirmSwitch.value
private fun serverRowConfirmSwitch(confirmSwitch: MutableState<Boolean>, value: Boolean) { confirmSwitch.value = value }
private fun serverRowDelete(delete: MutableState<Boolean>) = delete.value
private fun serverRowDelete(delete: MutableState<Boolean>, value: Boolean) { delete.value = value }
private fun serverRowPinging(pinging: MutableState<Boolean>) = pinging.value
private fun serverRowPinging(pinging: MutableState<Boolean>, value: Boolean) { pinging.value = value }
private fun serverRowChoose(
    onPick: (() -> Unit)?,
    app: HammerApp,
    s: Server,
    confirmSwitch: MutableState<Boolean>,
) {
    // A caller-supplied onPick replaces the default selection logic entirely.
    if (onPick != null) {
        onPick()
    } else {
        // A single snapshot of the VPN state decides the branch. For example, if the connection is
        // active on server A and s is B, the choice depends on the auto-reconnect setting.
        val live = app.vpn.state.value
        // With no active connection, the server is selected without the reconnect flag.
        if (!live.isActive) {
            app.coordinator.select(s, false)
        } else if (live.serverId != s.id) {
            if (app.settings.autoReconnectOnSwitch) {
                app.coordinator.select(s, true)
            } else {
                // Without auto-reconnect, this only raises the flag. The switch waits for the user
                // to confirm.
                serverRowConfirmSwitch(confirmSwitch, true)
            }
        }
    }
}
private fun serverRowBackground(bg: State<Color>) = bg.value
private fun SemanticsPropertyReceiver.serverRowSelectedSemantics(value: Boolean) {
    selected = value
}
private fun addMenuButtonMenu(menu: MutableState<Boolean>) = menu.value
private fun addMenuButtonMenu(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }
private fun addMenuButtonUrlDialog(urlDialog: MutableState<Boolean>) = urlDialog.value
private fun addMenuButtonUrlDialog(urlDialog: MutableState<Boolean>, value: Boolean) { urlDialog.value = value }
private fun addMenuButtonSubmitUrl(app: HammerApp, platform: PlatformActions, u: String) {
    // Blank input is ignored. The submission runs as a coroutine on app.appScope, so this returns
    // without waiting for it.
    if (u.isNotBlank()) app.appScope.launch { addMenuButtonSubmit(app, u, platform) }
}
