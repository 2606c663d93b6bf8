/*
 * Renders the update-now row, which downloads geo assets in a coroutine. The shared busy flag both
 * relabels the row and makes it ignore taps while an update runs. When the update finishes, the
 * row clears the flag, bumps the tick counter and then offers to apply the result.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.PlatformActions
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.theme.brand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.GeoUpdateRowContent(
    app: HammerApp,
    scope: CoroutineScope,
    platform: PlatformActions,
    okText: String,
    busy: MutableState<Boolean>,
    tick: MutableIntState,
) {
    NavRow(
        stringResource(if (busy.value) R.string.geo_updating else R.string.geo_update_now),
        icon = Icons.Filled.Refresh,
        iconTint = brand,
        chevron = false,
        onClick = {
            if (busy.value) return@NavRow
            busy.value = true
            scope.launch {
                // Only the message is used; the second result value is ignored.
                val (message, _) = RoutingActions.updateGeoAssets(app)
                // The flag is cleared before the dialog, so the row label reverts while the user
                // decides.
                busy.value = false
                tick.intValue++  // refresh the per-file status display
                when (platform.confirm(
                    title = "Routing",
                    message = message + "\n\n" + okText,
                    okLabel = "Apply",
                    cancelLabel = "later",
                )) {
                    true -> app.applyEnabledListeners()
                    // A null answer from confirm falls back to showing the message as a toast.
                    null -> platform.toast(message)
                    false -> Unit
                }
            }
        },
    )
}
