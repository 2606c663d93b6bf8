/*
 * Handles the server-list screen's actions: importing pasted text or links, picking a server group
 * and refreshing a subscription, each reporting its outcome by toast through PlatformActions. Most
 * helpers only read or write Compose State and MutableState objects that the caller owns, so
 * dialog, menu and progress flags live with the screen. Imports go through app.importer and
 * refreshes through app.subscriptions. Group choice reads the VPN state and settings before
 * calling app.coordinator.
 */
package com.velnovel.app.ui.connect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.Importer
import com.velnovel.app.core.SortOffer
import com.velnovel.app.core.mode.ServerGroups
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.settings.SortOrder
import com.velnovel.app.ui.PlatformActions
import kotlin.enums.EnumEntries
import kotlinx.coroutines.launch

suspend fun importAny(app: HammerApp, text: String, platform: PlatformActions) {
    // Only the trimmed text decides this, so a link with leading spaces still gets the early toast
    // before the suspending import starts.
    if (text.trim().startsWith("http")) {
        platform.toast(app.getString(R.string.sub_fetching))
    }
    when (val r = app.importer.import(text)) {
        is Importer.Result.Servers -> platform.toast(
            if (r.added > 0) app.getString(R.string.servers_imported__d, r.added)
            else app.getString(R.string.servers_already_exists),
        )

        is Importer.Result.Subscription -> platform.toast(
            app.getString(R.string.sub_added__d, r.count) + " · " + r.name,
        )

        is Importer.Result.Failed -> platform.toast(
            when {
                // The branches are tried in order and the first match wins, so an "ssconf" reason
                // takes priority even when a bootstrap id is also present.
                r.reason == "ssconf" -> app.getString(R.string.outline_fetch_failed)

                // Building the message also changes the selected server, so the selection is
                // stored before the toast shows.
                r.bootstrapServerId != null -> {
                    // Select the bootstrap server the importer handed back.
                    app.settings.selectedServerId = r.bootstrapServerId
                    app.getString(R.string.sub_bootstrap)
                }

                // Couldn't reach it at all.
                r.unreachable -> app.getString(R.string.sub_unreachable)

                // A failure that mentions a device limit gets its own message.
                r.reason?.contains("device limit") == true ->
                    app.getString(R.string.error_device_limit)

                // Reached only when no earlier branch matched. For example, a reason of "timeout"
                // is shown as the sub_fetch_failed message with "timeout" filled in.
                r.reason != null -> app.getString(R.string.sub_fetch_failed, r.reason)

                else -> app.getString(R.string.servers_unsupported)
            },
        )

        // Nothing is an object rather than a class, so it is matched without "is".
        Importer.Result.Nothing -> platform.toast(app.getString(R.string.servers_clipboard_empty))
    }
}

private fun sortOfferOf(offer: State<SortOffer?>) = offer.value

private fun isSortDialogShown(sortDialog: MutableState<Boolean>) = sortDialog.value

private fun setSortDialogShown(sortDialog: MutableState<Boolean>, value: Boolean) { sortDialog.value = value }

private fun isGroupDialogShown(groupDialog: MutableState<Boolean>) = groupDialog.value

private fun setGroupDialogShown(groupDialog: MutableState<Boolean>, value: Boolean) { groupDialog.value = value }

/**
 * The index must lie within orders, or the list lookup throws IndexOutOfBoundsException.
 */
private fun setSortOrderAt(app: HammerApp, orders: EnumEntries<SortOrder>, index: Int) {
    app.settings.sortOrder = orders[index]
}

/**
 * As with sort order, an index outside modes throws instead of being ignored.
 */
private fun setGroupModeAt(app: HammerApp, modes: List<String>, index: Int) {
    app.settings.groupMode = modes[index]
}

private fun isConfirmSwitchShown(confirmSwitch: MutableState<Boolean>) = confirmSwitch.value

private fun setConfirmSwitchShown(confirmSwitch: MutableState<Boolean>, value: Boolean) { confirmSwitch.value = value }

// While connected, switching to another group asks first unless auto-reconnect is on.
private fun chooseGroup(
    onPick: (() -> Unit)?,
    app: HammerApp,
    g: ServerGroups.Group,
    confirmSwitch: MutableState<Boolean>,
) {
    // A caller-supplied onPick replaces all of the switching logic below.
    if (onPick != null) {
        onPick()
        return
    }
    val live = app.vpn.state.value
    // With the VPN inactive, the group is selected directly and no reconnect is requested.
    if (!live.isActive) {
        app.coordinator.selectGroup(g.key, autoReconnect = false)
    } else if (app.settings.selectedGroup != g.key) {
        if (app.settings.autoReconnectOnSwitch) {
            app.coordinator.selectGroup(g.key, autoReconnect = true)
        } else {
            // Only the confirmation flag is set here, so the group itself is not selected at this
            // point.
            setConfirmSwitchShown(confirmSwitch, true)
        }
    }
}

private fun groupBackground(bg: State<Color>) = bg.value

private fun applySelected(selected: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.selected = selected
}

private fun applyStateDescription(text: String, semantics: SemanticsPropertyReceiver) {
    semantics.stateDescription = text
}

private fun chevronRotation(r: State<Float>) = r.value

private fun isMenuOpen(menu: MutableState<Boolean>) = menu.value

private fun setMenuOpen(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }

private fun isRenaming(rename: MutableState<Boolean>) = rename.value

private fun setRenaming(rename: MutableState<Boolean>, value: Boolean) { rename.value = value }

private fun isEditingUrl(editUrl: MutableState<Boolean>) = editUrl.value

private fun setEditingUrl(editUrl: MutableState<Boolean>, value: Boolean) { editUrl.value = value }

private fun isDeleting(delete: MutableState<Boolean>) = delete.value

private fun setDeleting(delete: MutableState<Boolean>, value: Boolean) { delete.value = value }

private fun isRefreshing(refreshing: MutableState<Boolean>) = refreshing.value

private fun setRefreshing(refreshing: MutableState<Boolean>, value: Boolean) { refreshing.value = value }

private fun refreshSubscription(
    app: HammerApp,
    refreshing: MutableState<Boolean>,
    sub: Subscription,
    platform: PlatformActions,
) {
    // The flag is set before the coroutine launches, so the screen shows progress at once.
    setRefreshing(refreshing, true)
    app.appScope.launch {
        // runCatching turns any exception from refresh into the failure branch, so it never
        // escapes the launched coroutine.
        runCatching { app.subscriptions.refresh(sub.id) }
            .onSuccess { platform.toast(app.getString(R.string.sub_updated, it.serverCount)) }
            .onFailure {
                // A failure without a message is shown with an empty string in the format.
                platform.toast(app.getString(R.string.sub_fetch_failed, it.message ?: ""))
            }
        // The flag is cleared after either outcome, so a failed refresh does not leave the
        // progress state stuck.
        setRefreshing(refreshing, false)
    }
}
