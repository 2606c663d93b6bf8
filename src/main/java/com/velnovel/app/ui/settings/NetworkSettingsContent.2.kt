package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Http
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.velnovel.app.R
import com.velnovel.app.core.model.CountryInfo
import com.velnovel.app.core.settings.AutoConnectMode
import com.velnovel.app.core.settings.AutoConnectType
import com.velnovel.app.core.settings.PingDisplay
import com.velnovel.app.core.settings.PingMethod
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.Navigator
import com.velnovel.app.ui.Route
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.components.StepperRow
import com.velnovel.app.ui.components.ToggleRow
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.green
import com.velnovel.app.ui.theme.red

/**
 * Ping and auto-connect rows of the network settings group.
 */
class NetworkSettingsContent(
    private val settings: Settings,
    private val navigator: Navigator,
    private val pingUrlShown: MutableState<Boolean>,
) {
    /**
     * Each callback is remembered and keyed on the objects it captures, so the rows get stable
     * lambdas across recompositions and only rebuild when settings or the navigator change.
     */
    @Composable
    fun ColumnScope.NetworkSettingsBody() {
        val pingMethods = PingMethod.entries
        // The option labels are listed by hand, so their order must match PingMethod.entries. The
        // selected index comes from indexOf and the callback maps back through the same list. A
        // new enum entry without a label can never be picked, and reordering either side makes the
        // row save a different method than it shows.
        PickerRow(
            title = stringResource(R.string.settings_ping_method),
            desc = stringResource(R.string.desc_ping_method),
            options = listOf(Option("Xray"), Option("TCP"), Option("Xray + TCP")),
            index = pingMethods.indexOf(settings.pingMethod),
            icon = Icons.Filled.NetworkCheck,
            onSelect = remember(settings, pingMethods) { { i -> settings.pingMethod = pingMethods[i] } },
        )
        RowDivider()
        ToggleRow(
            title = stringResource(R.string.set_ping_on_open),
            desc = stringResource(R.string.desc_ping_on_open),
            checked = settings.pingOnOpen,
            icon = Icons.Filled.NetworkCheck,
            iconTint = green,
            onCheckedChange = remember(settings) { { v -> settings.pingOnOpen = v } },
        )
        RowDivider()
        val pingDisplays = PingDisplay.entries
        // The second field of the first option is a sample reading that shows what the time
        // display looks like.
        PickerRow(
            title = stringResource(R.string.set_ping_display),
            desc = stringResource(R.string.desc_ping_display),
            options = listOf(
                Option(stringResource(R.string.ping_display_time), "850 ms"),
                Option(stringResource(R.string.ping_display_icon)),
            ),
            index = pingDisplays.indexOf(settings.pingDisplay),
            icon = Icons.Filled.SignalCellularAlt,
            iconTint = green,
            onSelect = remember(settings, pingDisplays) { { i -> settings.pingDisplay = pingDisplays[i] } },
        )
        RowDivider()
        // The timeout can be stepped only within 5..15 in steps of 1. A stored value outside that
        // range is shown as it is and is not clamped here.
        StepperRow(
            title = stringResource(R.string.set_ping_timeout),
            desc = stringResource(R.string.desc_ping_timeout),
            value = settings.proxyPingTimeout,
            min = 5,
            max = 15,
            step = 1,
            descBelow = "",
            icon = Icons.Filled.Timer,
            iconTint = amber,
            onChange = remember(settings) { { v -> settings.proxyPingTimeout = v } },
        )
        RowDivider()
        // Tapping only sets pingUrlShown. The caller owns that state and decides what to show when
        // it turns true.
        NavRow(
            title = stringResource(R.string.set_ping_url),
            desc = stringResource(R.string.desc_ping_url),
            value = settings.pingCheckUrl.removePrefix("https://").ifEmpty { stringResource(R.string.ping_url_default) },
            icon = Icons.Filled.Http,
            iconTint = Color(0xFF30B0C7),
            onClick = remember { { pingUrlShown.value = true } },
        )
        RowDivider()
        ToggleRow(
            title = stringResource(R.string.settings_auto_connect),
            desc = stringResource(R.string.desc_auto_connect),
            checked = settings.autoSelectBest,
            icon = Icons.Filled.Speed,
            iconTint = brand,
            onCheckedChange = remember(settings) { { v -> settings.autoSelectBest = v } },
        )
        RowDivider()
        val autoModes = AutoConnectMode.entries
        // The four labels must stay in AutoConnectMode declaration order, since index i is written
        // back as autoModes[i].
        PickerRow(
            title = stringResource(R.string.settings_auto_connect_mode),
            desc = stringResource(R.string.desc_auto_connect_mode),
            options = listOf(
                R.string.auto_connect_off,
                R.string.auto_connect_always,
                R.string.auto_connect_wifi_only,
                R.string.auto_connect_cellular_only,
            ).map { Option(stringResource(it)) },
            index = autoModes.indexOf(settings.autoConnectMode),
            icon = Icons.Filled.Bolt,
            iconTint = amber,
            onSelect = remember(settings, autoModes) { { i -> settings.autoConnectMode = autoModes[i] } },
        )
        RowDivider()
        // The type picker and its divider are left out entirely while the mode is OFF. Switching
        // the mode recomposes the body and makes the row appear or vanish.
        if (settings.autoConnectMode != AutoConnectMode.OFF) {
            // Shown only when auto-connect is enabled
            val autoTypes = AutoConnectType.entries
            // The three labels must follow AutoConnectType declaration order, or choosing one
            // stores another type.
            PickerRow(
                title = stringResource(R.string.set_autoconnect_type),
                desc = null,
                options = listOf(
                    R.string.autoconnect_type_last,
                    R.string.autoconnect_type_lowest,
                    R.string.autoconnect_type_random,
                ).map { Option(stringResource(it)) },
                index = autoTypes.indexOf(settings.autoConnectType),
                icon = Icons.Filled.Shuffle,
                iconTint = amber,
                onSelect = remember(settings, autoTypes) { { i -> settings.autoConnectType = autoTypes[i] } },
            )
            RowDivider()
        }
        // An empty set shows the "none" label. Otherwise each country becomes its flag emoji,
        // joined by single spaces, in the set's iteration order.
        val excluded = settings.autoExcludedCountries
        NavRow(
            title = stringResource(R.string.settings_exclude_countries),
            desc = stringResource(R.string.desc_exclude_countries),
            value = if (excluded.isEmpty()) stringResource(R.string.exclude_none)
            else excluded.joinToString(" ") { CountryInfo.flagEmoji(it) },
            icon = Icons.Filled.Public,
            iconTint = red,
            onClick = remember(navigator) { { navigator.push(Route.ExcludedCountries) } },
        )
    }
}
