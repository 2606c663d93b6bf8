package com.velnovel.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.Constants
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.ui.PlatformActions
import org.json.JSONObject

private fun State<Int>.rememberSettingsValue(): Int = this.value

private fun State<Boolean>.pickerRowOpen(): Boolean = this.value
private fun MutableState<Boolean>.setPickerRowOpen(value: Boolean) { this.value = value }

@Composable
private fun PickerRowContent(
    title: String, desc: String, options: List<String>, selected: Int, icon: ImageVector,
    tint: Color, hint: String?, valueOverride: String?, onSelect: (Int) -> Unit,
) = PickerRow(title, desc, options, selected, icon, tint, hint, valueOverride, onSelect)

private fun State<List<Subscription>>.settingsSubscriptions(): List<Subscription> = this.value

private fun State<Boolean>.settingsRefreshingAll(): Boolean = this.value
internal fun MutableState<Boolean>.setSettingsRefreshingAll(value: Boolean) { this.value = value }

@Composable
private fun SettingsScreenContent() = SettingsScreen()

private fun State<Boolean>.networkCustomDns(): Boolean = this.value
private fun MutableState<Boolean>.setNetworkCustomDns(value: Boolean) { this.value = value }

private fun State<Boolean>.networkPingUrl(): Boolean = this.value
private fun MutableState<Boolean>.setNetworkPingUrl(value: Boolean) { this.value = value }

private fun State<Boolean>.routingCdn(): Boolean = this.value
private fun MutableState<Boolean>.setRoutingCdn(value: Boolean) { this.value = value }

private fun Settings.networkDnsSaved(v: String) {
    // Blank input is ignored entirely. Otherwise preferredDNS is replaced by a one-element list
    // holding the same address.
    if (v.isNotBlank()) { customDNSAddress = v; preferredDNS = listOf(v) }
}

private fun Settings.routingPresetAdded(platform: PlatformActions, app: HammerApp, i: Int) {
    val p = Constants.Routing.CDN_PRESETS[i]
    // distinct() keeps the first occurrence, so adding the same preset twice leaves the list
    // unchanged and existing entries keep their order. An out-of-range index throws here.
    customDirectDomains = (customDirectDomains + p.domains).distinct()
    platform.toast(app.getString(R.string.routing_cdn_added))
}

// An empty value clears the URL; anything else must use https.
private fun Settings.networkPingSaved(platform: PlatformActions, app: HammerApp, v: String) {
    val t = v.trim()
    if (t.isNotEmpty() && !t.startsWith("https://")) {
        platform.toast(app.getString(R.string.form_invalid)); return
    }
    // The trimmed text is stored, so whitespace-only input clears the URL.
    pingCheckUrl = t
}

@Composable
private fun NetworkScreenContent() = NetworkScreen()

@Composable
private fun RoutingScreenContent() = RoutingScreen()

private fun State<Boolean>.advancedCustomObf(): Boolean = this.value
private fun MutableState<Boolean>.setAdvancedCustomObf(value: Boolean) { this.value = value }

private fun State<Boolean>.advancedReset(): Boolean = this.value
private fun MutableState<Boolean>.setAdvancedReset(value: Boolean) { this.value = value }

private fun State<Boolean>.advancedNoiseValue(): Boolean = this.value
private fun MutableState<Boolean>.setAdvancedNoiseValue(value: Boolean) { this.value = value }

private fun State<Boolean>.advancedClearExcluded(): Boolean = this.value
private fun MutableState<Boolean>.setAdvancedClearExcluded(value: Boolean) { this.value = value }

// A non-empty value is only stored when it parses as a JSON object.
private fun Settings.advancedObfuscationSaved(platform: PlatformActions, app: HammerApp, v: String) {
    if (v.isNotEmpty()) {
        // JSONObject throws on malformed text, and runCatching turns that into a failure so
        // nothing is stored.
        if (runCatching { JSONObject(v) }.isFailure) {
            platform.toast(app.getString(R.string.alert_invalid_config))
            return
        }
        obfuscationJSON = v
    } else obfuscationJSON = v
}
private fun Settings.advancedNoisesSaved(isRand: Boolean, v: String) {
    // Only the rand form has its spaces stripped; the packet value is stored exactly as typed.
    if (isRand) noisesRand = v.replace(" ", "")
    else noisesPacket = v
}

@Composable
private fun AdvancedScreenContent() = AdvancedScreen()

private fun State<Boolean>.presetValueRowCustom(): Boolean = this.value
private fun MutableState<Boolean>.setPresetValueRowCustom(value: Boolean) { this.value = value }

@Composable
private fun PresetValueRowContent(title: String, desc: String, value: String, presets: List<String>, onSave: (String) -> Unit) = PresetValueRow(title, desc, value, presets, onSave)

private fun Function1<String, Unit>.presetValueRowSaved(platform: PlatformActions, app: HammerApp, v: String) {
    // The raw text is validated, but the value passed to onSave has its spaces removed. Input that
    // fails the check only shows a toast and never reaches onSave.
    if (Settings.isValidRange(v)) invoke(v.replace(" ", ""))
    else platform.toast(app.getString(R.string.form_invalid))
}
