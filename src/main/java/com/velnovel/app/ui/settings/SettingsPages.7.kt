/*
 * Builds the About settings page as a Compose screen: a header with the app icon, name and
 * description, then grouped sections for app details, an optional desktop section and a footer,
 * ending with a credits line. The core version is loaded once on the IO dispatcher and fills in
 * after the first frame. A remembered flag, shared with the footer section, decides whether the
 * reset confirmation dialog is shown. Confirming that dialog resets the stored settings to
 * defaults and shows a toast.
 */
package com.velnovel.app.ui.settings

import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.R
import com.velnovel.app.platform.painterResource
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.components.ConfirmDialog
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AboutScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current

    // The producer coroutine starts when the screen enters composition. Until loadAboutCore
    // returns, the version reads as the ellipsis placeholder, and the screen recomposes once the
    // loaded value is assigned.
    val coreVersion = produceState(initialValue = "…") {
        value = withContext(Dispatchers.IO) { loadAboutCore() }
    }
    // Kept across recompositions. The footer section receives this same state object so it can set
    // it, and the dialog's dismiss handler clears it.
    val showReset = remember { mutableStateOf(false) }
    // The Android device id, or empty when it is not available.
    val deviceId = remember { Settings.Secure.getString(app.contentResolver, "android_id") ?: "" }

    SubScreen(title = stringResource(R.string.about_title), onBack = { nav.pop() }) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.app_icon),
                contentDescription = null,
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0xFF070809)),
            )
            Text(
                "Hammer Proxy",
                modifier = Modifier.padding(top = 10.dp),
                color = Hammer.colors.primaryText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.about_description),
                modifier = Modifier.padding(start = 24.dp, top = 4.dp, end = 24.dp),
                color = Hammer.colors.secondaryText,
                fontSize = 13.sp,
            )
        }

        Group {
            // Reads the version as it stands at each composition, so this section first shows the
            // placeholder and later the loaded text.
            aboutAppSection(platform, app, coreVersion.value, deviceId)
        }
        // The desktop group and the label before it are composed only while the updater reports
        // itself enabled.
        if (app.updater.enabled) {
            SectionLabel("")
            Group(content = hammerDesktopContent())
        }
        SectionLabel("")
        Group {
            aboutFooterSection(platform, showReset)
        }

        Text(
            stringResource(R.string.about_made_with),
            modifier = Modifier.padding(top = 16.dp).fillMaxWidth(),
            color = Hammer.colors.secondaryText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }

    // Composed after SubScreen rather than inside its content, and only while the flag is true.
    if (showReset.value) {
        ConfirmDialog(
            title = stringResource(R.string.about_reset_confirm),
            message = stringResource(R.string.about_reset_message),
            confirmLabel = stringResource(R.string.about_reset_settings),
            destructive = true,
            onConfirm = {
                app.settings.resetToDefaults()
                platform.toast(app.getString(R.string.about_reset_done))
            },
            onDismiss = { showReset.value = false },
        )
    }
}
