/*
 * Builds the desktop main window. App sets the size limit and macOS styling, hands the window to
 * the platform, starts the startup work once, and provides app as the local context. WindowContent
 * draws the navigator's screens in a full-size box. It lays the platform's toast text over them
 * when that text is set, and shows the helper-install dialog while platform.askInstall is true.
 * The dialog's two buttons are the only way to close it, and they feed the answer back through the
 * platform and the coordinator.
 */
package com.velnovel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope

import com.velnovel.app.platform.Strings
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.HammerRoot
import com.velnovel.app.ui.theme.HammerTheme

import java.awt.Dimension

@Composable
fun FrameWindowScope.App(
    platform: DesktopPlatform,
    launchConnect: Boolean,
    locked: Boolean,
    onLock: () -> Unit,
    onUnlock: () -> Unit,
) {
    // Set again on every recomposition; the window can't be shrunk below 420 wide by 560 high.
    window.minimumSize = Dimension(420, 560)
    // Keyed on the window, so the macOS styling is applied once per window instance rather than on
    // every recomposition.
    LaunchedEffect(window) {
        configureMacWindow(this@App)
    }
    // Reassigned on each recomposition, so the platform keeps a reference to the current window.
    platform.window = window

    // Keyed on Unit: the startup work runs once when App enters composition and is cancelled if
    // App leaves it.
    LaunchedEffect(Unit) { startupActions(launchConnect) }

    // Composables below read app through LocalContext.
    androidx.compose.runtime.CompositionLocalProvider(
        com.velnovel.app.platform.LocalContext provides app,
    ) {
        WindowContent(platform = platform, locked = locked, onUnlock = onUnlock)
    }
}

/** The app's screens, with the platform's toast above them and the helper-install prompt. */
@Composable
internal fun WindowContent(platform: DesktopPlatform, locked: Boolean, onUnlock: () -> Unit) {
    // Laid out right to left while the language is Persian; Strings.current is state, so a
    // language switch mirrors the window at once.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (Strings.current == "fa") LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        Box(Modifier.fillMaxSize()) {
            // The screens are drawn first, so the toast drawn after them sits on top.
            HammerRoot(app.navigator, platform, locked, onUnlock)
            // A null toastText shows no toast; otherwise a pill-shaped label (50 percent corners)
            // sits at the bottom center, 96 dp above the edge.
            platform.toastText?.let { text ->
                Text(
                    text,
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 24.dp, end = 24.dp, bottom = 96.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xEE3A3A3A))
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                )
            }
        }
        if (platform.askInstall) {
            // The dialog gets the saved theme mode through its own HammerTheme wrapper.
            HammerTheme(app.settings.themeMode) {
                // Only the two buttons close the prompt, so the coordinator always hears an answer.
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text(stringResource(R.string.desktop_helper_title)) },
                    text = { Text(stringResource(R.string.desktop_helper_text)) },
                    confirmButton = { InstallHelperButton(platform) },
                    dismissButton = { PermissionDeniedButton(platform) },
                )
            }
        }
    }
}
