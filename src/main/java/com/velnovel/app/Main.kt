package com.velnovel.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.velnovel.app.platform.AppDirs
import com.velnovel.app.platform.painterResource
import com.velnovel.app.core.DeepLinks
import com.velnovel.app.core.LinkAction
import com.velnovel.app.ui.connect.importAny

import java.awt.Desktop
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

val app = HammerApp()

fun main(args: Array<String> = emptyArray()) {
    // "--connect" asks the UI to connect on start.
    val connectNow = args.contains("--connect")
    app.onCreate()
    // Deep links arrive as program arguments on a cold start, or through a file
    // "inbox" while the app is already running.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val platform = DesktopPlatform(scope)

    // The OS may also hand links over through the desktop URI handler; where that
    // is unsupported the failure is ignored.
    runCatching {
        Desktop.getDesktop().setOpenURIHandler { e -> handleLink(e.uri.toString(), platform, scope) }
    }
    // Running instance: poll the inbox for link files.
    scope.launch(Dispatchers.IO) {
        val inbox = File(AppDirs.root, "inbox")
        while (true) {
            delay(700)
            // Oldest files are handled first so links keep the order they were written; listFiles
            // returns null while the inbox directory does not exist, which skips the pass.
            inbox.listFiles { f -> f.name.endsWith(".txt") }
                ?.sortedBy { it.lastModified() }?.forEach { f ->
                val lines = runCatching { f.readLines() }.getOrDefault(emptyList())
                // The file is deleted right after reading, even when the read fails, so a bad or
                // unreadable file is dropped instead of being retried every 700 ms.
                f.delete()
                lines.forEach { line ->
                    if (line == "--connect") {
                        // Both actions switch to Main because the coordinator and UI state are
                        // driven from the main dispatcher.
                        withContext(Dispatchers.Main) { app.coordinator.connect() }
                    } else if (line.isNotBlank() && !line.startsWith("--")) {
                        withContext(Dispatchers.Main) { handleLink(line, platform, scope) }
                    }
                }
            }
        }
    }
    // Cold launch: a link may also arrive as a program argument instead.
    args.firstOrNull { !it.startsWith("--") }?.let { link ->
        scope.launch {
            delay(1200) // let the app come up before acting on it
            handleLink(link, platform, scope)
        }
    }
    application {
        val windowState = rememberWindowState(size = DpSize(1100.dp, 760.dp))
        // Starts locked when the app lock is enabled; App flips this state through onLock and
        // onUnlock.
        val locked = remember { mutableStateOf(app.lock.enabled) }
        Window(
            onCloseRequest = ExitApplicationAction(this),
            state = windowState,
            title = "Hammer Proxy",
            icon = painterResource(R.drawable.app_icon),
            onPreviewKeyEvent = EscapeKeyHandler,
        ) {
            App(
                platform = platform,
                launchConnect = connectNow,
                locked = locked.value,
                onLock = { locked.value = true },
                onUnlock = { locked.value = false },
            )
        }
    }
}

/**
 * A link that DeepLinks cannot parse is ignored; a Connect action connects at once, and any other
 * action hands the raw string to importAny in a new coroutine.
 */
fun handleLink(raw: String, platform: DesktopPlatform, scope: CoroutineScope) {
    when (DeepLinks.parse(raw)) {
        LinkAction.Connect -> app.coordinator.connect()
        null -> Unit
        else -> scope.launch { importAny(app, raw, platform) }
    }
}
