package com.velnovel.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.velnovel.app.R
import com.velnovel.app.platform.LocalContext
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.components.TextInputDialog
import com.velnovel.app.ui.connect.rememberApp

@Composable
fun NetworkScreen() {
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val s = rememberSettings().first
    // These flags use remember, so they survive recomposition but are lost if the composition is
    // recreated.
    val customOpen = remember { mutableStateOf(false) }
    val urlOpen = remember { mutableStateOf(false) }
    val app = rememberApp()
    // Composition locals are read here, during composition, because the onChange callback below
    // runs outside composition and cannot read LocalPlatform itself.
    val platform = LocalPlatform.current

    SubScreen(title = stringResource(R.string.settings_network), onBack = { nav.pop() }) {
        SectionLabel(stringResource(R.string.settings_network))
        // The open flag is passed in so the group content can open the custom DNS dialog.
        Group(content = networkDnsContent(s, customOpen))
        SectionLabel(stringResource(R.string.settings_ping))
        Group(content = networkPingContent(s, nav, urlOpen))
    }

    // Each dialog exists only while its flag is true, and clears the flag in onDismiss.
    if (customOpen.value) {
        TextInputDialog(
            title = stringResource(R.string.settings_dns_custom),
            initial = s.customDNSAddress,
            placeholder = "1.1.1.1",
            keyboard = KeyboardType.Uri,
            onConfirm = { onCustomDnsChanged(s, it) },
            onDismiss = { customOpen.value = false },
        )
    }

    if (urlOpen.value) {
        TextInputDialog(
            title = stringResource(R.string.set_ping_url),
            initial = s.pingCheckUrl,
            description = stringResource(R.string.desc_ping_url),
            placeholder = "https://cp.cloudflare.com/generate_204",
            keyboard = KeyboardType.Uri,
            onConfirm = { onPingUrlChanged(s, platform, app, it) },
            onDismiss = { urlOpen.value = false },
        )
    }

    // Refresh the detected home country when the screen is first shown.
    LaunchedEffect(Unit) { app.coordinator.refreshHomeCountry() }
}
