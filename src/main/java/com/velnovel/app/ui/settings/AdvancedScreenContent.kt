package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Masks
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.R
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.xray.XrayConfigBuilder
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.components.ToggleRow
import com.velnovel.app.ui.theme.amber
import com.velnovel.app.ui.theme.red

// ───── Advanced ─────
@Composable
internal fun ColumnScope.AdvancedScreenContent(
    settings: Settings,
    noiseValue: MutableState<Boolean>,
    customObf: MutableState<Boolean>,
) {
            // remember(settings) keys each callback on the Settings instance, so the same lambda
            // is reused across recompositions and rebuilt only when a different Settings object is
            // passed in.
            ToggleRow(stringResource(R.string.settings_auto_fix), stringResource(R.string.desc_auto_fix),
                settings.autoFixConnection,
                Icons.Filled.AutoFixHigh, Color(0xFFAF52DE),
                onCheckedChange = remember(settings) { { it: Boolean -> settings.autoFixConnection = it } })
            RowDivider()
            // Each profile pairs a label resource with the enabled flag and the length and
            // interval strings it writes. Only the first entry has on set to false, and its empty
            // strings are never written to settings.
            data class Frag(val name: Int, val on: Boolean, val len: String, val int: String)
            val fragProfiles = listOf(
                Frag(R.string.frag_off, false, "", ""),
                Frag(R.string.frag_iran, true, "10-20", "10-20"),
                Frag(R.string.frag_russia, true, "100-200", "10-20"),
                Frag(R.string.frag_aggressive, true, "1-3", "1-2"),
            )
            // -1 when the current fragment values match no profile
            val fragCur = if (!settings.enableFragment) 0 else fragProfiles.indexOfFirst { it.on && it.len == settings.fragmentLength && it.int == settings.fragmentInterval }
            // While fragmenting is off, the index is 0 whatever length and interval are stored.
            // With it on, length "10-20" and interval "10-20" match the second entry, giving index
            // 1. Length "10-20" with interval "5-15" matches nothing, giving -1, so the row shows
            // the custom text instead of an option name.
            PickerRow(stringResource(R.string.settings_frag_profile),
                stringResource(R.string.desc_frag_profile),
                fragProfiles.map { Option(stringResource(it.name)) },
                fragCur, Icons.Filled.Shield, amber,
                valueOverride = if (fragCur < 0) stringResource(R.string.frag_custom) else null,
                onSelect = remember(fragProfiles, settings) { { i: Int
                    -> fragProfiles[i].let { settings.enableFragment = it.on
                        // Picking the off profile only clears enableFragment and keeps the stored
                        // length and interval, so switching fragmenting back on with the plain
                        // toggle restores the earlier values. Because Frag is a data class, a
                        // rebuilt list with the same entries compares equal as a remember key and
                        // does not create a new lambda.
                        if (it.on) { settings.fragmentLength = it.len; settings.fragmentInterval = it.int }
                    }
                } })
            RowDivider()
            // Switching adaptive mode off also resets antiDPILevel to 0, while switching it on
            // leaves the stored level as it was.
            ToggleRow(stringResource(R.string.settings_adaptive_dpi),
                stringResource(R.string.desc_adaptive_dpi),
                settings.adaptiveAntiDPI,
                Icons.Filled.Security, Color(0xFF5856D6),
                onCheckedChange = remember(settings) {
                    { it: Boolean -> settings.adaptiveAntiDPI = it; if (!it) settings.antiDPILevel = 0 }
                })
            RowDivider()
            // This toggle and the profile picker both write enableFragment, so flipping it here
            // moves the picker between index 0 and whichever profile the stored values match, or
            // custom.
            ToggleRow(stringResource(R.string.settings_fragment),
                stringResource(R.string.desc_fragment), settings.enableFragment,
                Icons.Filled.ContentCut, amber,
                onCheckedChange = remember(settings) { { it: Boolean -> settings.enableFragment = it } })
            if (settings.enableFragment) {
                RowDivider()
                // Each PresetValueRow gets the current string and a list of suggested values, and
                // its callback stores whatever string comes back without checking it here.
                PresetValueRow(stringResource(R.string.settings_fragment_length), stringResource(R.string.desc_fragment_length),
                    settings.fragmentLength, listOf("100-200", "40-80", "10-100", "1-3"),
                    onChange = remember(settings) { { it: String -> settings.fragmentLength = it } })
                RowDivider()
                PresetValueRow(stringResource(R.string.settings_fragment_interval), stringResource(R.string.desc_fragment_interval),
                    settings.fragmentInterval, listOf("10-20", "1-5", "5-15", "10-50"),
                    onChange = remember(settings) { { it: String -> settings.fragmentInterval = it } })
                RowDivider()
                PresetValueRow(stringResource(R.string.settings_fragment_maxsplit), stringResource(R.string.desc_fragment_maxsplit),
                    settings.fragmentMaxSplit, listOf("1-3", "1-5", "2-4", "5-10"),
                    onChange = remember(settings) { { it: String -> settings.fragmentMaxSplit = it } })
                RowDivider()
                PresetValueRow(stringResource(R.string.set_frag_packets),
                    stringResource(R.string.desc_frag_packets),
                    settings.fragmentPackets,
                    listOf("tlshello", "1-1", "1-3", "1-5"),
                    onChange = remember(settings) { { it: String -> settings.fragmentPackets = it } })
                RowDivider()
                ToggleRow(stringResource(R.string.set_noises),
                    stringResource(R.string.desc_noises), settings.noisesEnabled,
                    Icons.Filled.GraphicEq, Color(0xFF5856D6),
                    onCheckedChange = remember(settings) { { it: Boolean -> settings.noisesEnabled = it } })
                // These rows sit inside the fragment block, so they show only when both
                // fragmenting and noises are enabled.
                if (settings.noisesEnabled) {
                    RowDivider()
                    val noiseTypes = listOf("rand", "str", "hex", "base64", "array")
                    val noiseLabels = listOf(R.string.noises_type_rand, R.string.noises_type_str,
                        R.string.noises_type_hex, R.string.noises_type_base64, R.string.noises_type_array)
                    // noiseTypes and noiseLabels must keep the same order and length, because the
                    // picker index selects from both. A stored type that is not in the list gives
                    // indexOf -1, which is raised to 0, so the first label is shown while settings
                    // keeps the unknown value until the user picks one.
                    PickerRow(stringResource(R.string.set_noises_type), null,
                        noiseLabels.map { Option(stringResource(it)) },
                        noiseTypes.indexOf(settings.noisesType).coerceAtLeast(0),
                        Icons.Filled.GraphicEq, Color(0xFF5856D6),
                        onSelect = remember(settings) { { i: Int -> settings.noisesType = noiseTypes[i] } })
                    RowDivider()
                    // The "rand" type keeps its value in noisesRand and every other type uses
                    // noisesPacket. Switching type therefore shows the other field's stored value
                    // rather than converting the current one.
                    val isRand = settings.noisesType == "rand"
                    val cur = if (isRand) settings.noisesRand else settings.noisesPacket
                    // An empty value is shown as a dash. Tapping the row only sets noiseValue to
                    // true and leaves the editing to whatever watches that flag.
                    NavRow(stringResource(R.string.set_noises_value),
                        stringResource(R.string.desc_noises_value),
                        cur.ifEmpty { "—" }, Icons.Filled.GraphicEq, Color(0xFF5856D6),
                        onClick = remember { { noiseValue.value = true } })
                    RowDivider()
                    PresetValueRow(stringResource(R.string.set_noises_delay),
                        stringResource(R.string.desc_noises_delay), settings.noisesDelay,
                        listOf("10-16", "5-10", "10-50", "50-100"),
                        onChange = remember(settings) { { it: String -> settings.noisesDelay = it } })
                    // When noiseItem returns null for the current type, packet, rand and delay
                    // strings, the input counts as invalid. A red notice then appears under the
                    // delay row, but the stored values are neither blocked nor reverted.
                    val noiseErr = XrayConfigBuilder.noiseItem(
                        settings.noisesType, settings.noisesPacket,
                        settings.noisesRand, settings.noisesDelay) == null
                    if (noiseErr) {
                        Text(stringResource(R.string.form_invalid),
                            color = red, fontSize = 12.sp,
                            modifier = Modifier.padding(start = 14.dp, bottom = 8.dp))
                    }
                }
            }
            RowDivider()
            // Each Triple holds the label, a description used as the option subtitle (an empty one
            // becomes null), and the JSON written on selection. The off entry writes an empty
            // string, which the detection below reads back as index 0.
            val obfPresets = listOf(
                Triple(stringResource(R.string.obf_off), "", ""),
                Triple("Sudoku", stringResource(R.string.obf_sudoku_d),
                    """{"tcp":[{"type":"sudoku","settings":{}}]}"""),
                Triple("Noise", stringResource(R.string.obf_noise_d),
                    """{"udp":[{"type":"noise","settings":{}}]}"""),
                Triple("Salamander", stringResource(R.string.obf_salamander_d),
                    """{"udp":[{"type":"salamander","settings":{}}]}"""),
                Triple(stringResource(R.string.obf_custom), stringResource(R.string.obf_hint), ""),
            )
            val obfTrim = settings.obfuscationJSON.trim()
            // Detection checks the quoted type names in order as plain substrings, so JSON
            // containing both "sudoku" and "noise" counts as Sudoku. Any other non-empty JSON,
            // including custom JSON without a known quoted type, maps to index 4.
            val obfCur = when {
                obfTrim.isEmpty() -> 0
                obfTrim.contains("\"sudoku\"") -> 1
                obfTrim.contains("\"noise\"") -> 2
                obfTrim.contains("\"salamander\"") -> 3
                else -> 4
            }
            PickerRow(stringResource(R.string.settings_obfuscation),
                stringResource(R.string.desc_obfuscation),
                obfPresets.map { Option(it.first, it.second.ifEmpty { null }) }, obfCur,
                Icons.Filled.Masks, Color(0xFF5856D6),
                stringResource(R.string.obf_hint),
                // the last entry opens the custom JSON editor instead of applying a preset
                onSelect = remember(settings, obfPresets) { { i: Int -> if (i == 4) customObf.value = true else settings.obfuscationJSON = obfPresets[i].third } })
            RowDivider()
            // Each entry is both the stored value and, with its first letter capitalised, the
            // label, so "chrome" shows as "Chrome". The exception is "random", which uses a
            // localized string. An unknown stored fingerprint gives -1, which is raised to 0, so
            // the picker shows chrome.
            val fps = listOf("chrome", "firefox", "safari", "edge", "random")
            PickerRow(stringResource(R.string.settings_fingerprint), stringResource(R.string.desc_fingerprint),
                fps.map { Option(if (it == "random") stringResource(R.string.fp_random) else it.replaceFirstChar { c -> c.uppercase() }) }, fps.indexOf(settings.defaultFingerprint).coerceAtLeast(0),
                Icons.Filled.Fingerprint, Color(0xFF30B0C7),
                onSelect = remember(settings) { { i: Int -> settings.defaultFingerprint = fps[i] } })
            RowDivider()
            ToggleRow(stringResource(R.string.settings_sniffing),
                stringResource(R.string.desc_sniffing), settings.sniffingEnabled,
                Icons.Filled.Visibility, Color(0xFF30B0C7),
                onCheckedChange = remember(settings) { { it: Boolean -> settings.sniffingEnabled = it } })
            // The route-only option shows only while sniffing is on, and turning sniffing off
            // keeps the stored sniffingRouteOnly value.
            if (settings.sniffingEnabled) {
                RowDivider()
                ToggleRow(stringResource(R.string.settings_sniffing_route_only),
                    stringResource(R.string.desc_sniffing_route), settings.sniffingRouteOnly,
                    Icons.Filled.Visibility, Color(0xFF30B0C7),
                    onCheckedChange = remember(settings) { { it: Boolean -> settings.sniffingRouteOnly = it } })
            }
            RowDivider()
            ToggleRow(stringResource(R.string.set_direct_probes),
                stringResource(R.string.desc_direct_probes), settings.directConnectivityChecks,
                Icons.Filled.Wifi, Color(0xFF30B0C7),
                onCheckedChange = remember(settings) { { it: Boolean -> settings.directConnectivityChecks = it } })
}
