/*
 * Shows a settings subscreen that lists the two-letter country codes of the visible servers, each
 * with its server count, and greys out the codes already in the auto-excluded set. The screen
 * collects the repository's visible servers as state and reads the settings, then derives the
 * sorted, distinct codes. It passes the codes and the excluded set to the private row builder, and
 * shows a placeholder message when no codes are left.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.platform.stringResource

// One row per country that has visible servers, with the number of servers in it.
@Composable
private fun excludedCountriesGroup(
    countries: List<String>,
    excluded: Set<String>,
    s: Settings,
    servers: List<Server>,
) {
    for (code in countries) {
        // Both sides are uppercase, so a server with country "de" counts toward the DE row;
        // servers DE, de and US give "DE (2)".
        val count = servers.count { it.country.uppercase() == code }
        if (code in excluded) {
            Text("$code ($count)", color = Hammer.colors.secondaryText)
        } else {
            Text("$code ($count)")
        }
    }
}

@Composable
fun ExcludedCountriesScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val (s, _) = rememberSettings()
    val servers by app.repo.visible.collectAsState()
    // Two-letter country codes of the visible servers, without duplicates and in order.
    val countries = remember(servers) {
        // Uppercasing comes before the length filter and distinct, so "us", "US" and "gbr" yield
        // just ["US"].
        servers.map { it.country.uppercase() }.filter { it.length == 2 }.distinct().sorted()
    }
    val ex = s.autoExcludedCountries
    SubScreen(stringResource(R.string.settings_exclude_countries), onBack = { nav.pop() }) {
        Text(
            stringResource(R.string.desc_exclude_countries), color = Hammer.colors.secondaryText,
            fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp),
        )
        if (countries.isEmpty()) {
            Text(stringResource(R.string.exclude_empty), color = Hammer.colors.secondaryText)
        } else {
            Group { excludedCountriesGroup(countries, ex, s, servers) }
        }
    }
}
