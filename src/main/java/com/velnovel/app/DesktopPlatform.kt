/*
 * Implements the platform actions on the desktop with AWT and Swing, running the Swing calls on
 * the caller's thread and the helper install on the IO dispatcher. A VPN permission request only
 * raises askInstall; installHelper clears it, runs HelperClient.install off the main thread and
 * reports the outcome to app.coordinator on Main. Sharing goes through the clipboard, and QR
 * scanning reads it. Toasts are Compose state that toastSeq keeps from clearing a newer message.
 */
package com.velnovel.app

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnovel.app.platform.HelperClient
import com.velnovel.app.platform.Strings
import com.velnovel.app.ui.PlatformActions
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import javax.swing.JOptionPane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Desktop PlatformActions. Files and QR are best-effort.
 */
class DesktopPlatform(private val scope: CoroutineScope) : PlatformActions {

    /**
     * Parent for the file dialogs and for confirm, which returns null while this is unset.
     */
    var window: Frame? = null
    var toastText by mutableStateOf<String?>(null)
    private var toastSeq = 0
    /**
     * Set by requestVpnPermission, which ignores its intent, and cleared as soon as installHelper
     * starts.
     */
    var askInstall by mutableStateOf(false)

    override fun requestVpnPermission(intent: Intent) {
        askInstall = true
    }

    fun installHelper() {
        askInstall = false
        scope.launch(Dispatchers.IO) {
            // null means the helper was installed successfully, otherwise it holds the error text
            val error = HelperClient.install()
            withContext(Dispatchers.Main) {
                if (error == null) app.coordinator.onPermissionResult(true)
                else {
                    // Only the first line of the error text goes into the toast, so a multi-line
                    // error still fits in a single message.
                    toast(Strings.get(R.string.desktop_helper_failed) + ": " + error.lineSequence().first())
                    app.coordinator.onPermissionResult(false)
                }
            }
        }
    }

    override fun scanQr(onResult: (String?) -> Unit) {
        // No camera on desktop; fall back to the clipboard.
        val clip = paste()
        if (clip != null) onResult(clip)
        else toast(Strings.get(R.string.desktop_qr_unavailable))
    }

    override fun pickTextFile(onResult: (String?) -> Unit) {
        // Showing a LOAD dialog blocks until it closes; file is null on cancel, and a failed read
        // also yields null.
        val fd = FileDialog(window, "", FileDialog.LOAD)
        fd.isVisible = true
        val text = if (fd.file != null) {
            runCatching { File(fd.directory, fd.file).readText() }.getOrNull()
        } else null
        onResult(text)
    }

    override fun saveTextFile(name: String, text: String) {
        val fd = FileDialog(window, "", FileDialog.SAVE).apply { file = name }
        fd.isVisible = true
        if (fd.file != null) {
            // A failed write is swallowed, so the done toast appears only on success.
            runCatching { File(fd.directory, fd.file).writeText(text) }
                .onSuccess { toast(Strings.get(R.string.alert_done)) }
        }
    }

    override fun share(text: String, subject: String?) {
        copy(text)
        toast(Strings.get(R.string.desktop_copied))
    }

    override fun shareFile(name: String, text: String) {
        saveTextFile(name, text)
    }

    override fun copy(text: String, sensitive: Boolean) {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }

    /**
     * Returns null when the clipboard holds no text or cannot be read.
     */
    override fun paste(): String? {
        return runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
        }.getOrNull()
    }

    override fun openUrl(url: String) {
        // Errors from the browser launch are ignored.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    override fun openSystem(intent: Intent) { /* no system settings */ }

    override fun requestPermissions(perms: Array<String>, onResult: (Boolean) -> Unit) {
        onResult(true) // nothing to prompt for on desktop
    }

    override fun toast(text: String) {
        scope.launch(Dispatchers.Main) {
            // Each toast takes a new number, so only the latest one may clear the text. Example:
            // toast A at 0 s takes 1 and toast B at 1 s takes 2; when A wakes at 2.5 s toastSeq is
            // 2, so B stays until it clears at 3.5 s.
            val mine = ++toastSeq
            toastText = text
            delay(2500)
            if (toastSeq == mine) toastText = null
        }
    }

    override fun restartForLanguage() {
        // Switches the strings in place without restarting anything.
        Strings.setLanguage(app.settings.appLanguage)
    }

    /** A modal Swing dialog over the window; null while there is no window to show it on. */
    override suspend fun confirm(title: String, message: String, okLabel: String, cancelLabel: String): Boolean? =
        withContext(Dispatchers.Main) {
            val w = window ?: return@withContext null
            // Yields true only when the ok label, the option at YES_OPTION's index, is picked;
            // cancel or closing the dialog gives false.
            JOptionPane.showOptionDialog(w, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, arrayOf(okLabel, cancelLabel), okLabel) == JOptionPane.YES_OPTION
        }
}
