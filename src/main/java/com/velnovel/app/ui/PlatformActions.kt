package com.velnovel.app.ui

import android.content.Intent

/**
 * Actions that need Android framework APIs beyond Compose — QR scanning, text
 * share/copy/open-URL/toast, and file import/export. Exposed via [LocalPlatform].
 */
interface PlatformActions {
    /** Request the VPN consent for the given intent. */
    fun requestVpnPermission(intent: Intent)
    /** Show a scanner; deliver the scanned text (or null on cancel). */
    fun scanQr(onResult: (String?) -> Unit)
    /**
     * Fire-and-forget; nothing is delivered back to the caller.
     */
    fun toast(text: String)
    /**
     * A null subject leaves the share without one.
     */
    fun share(text: String, subject: String? = null)
    /** Share as a file rather than pasting the raw text. */
    fun shareFile(name: String, text: String)
    /** Copy text to the clipboard. sensitive=true marks it secret. */
    fun copy(text: String, sensitive: Boolean = false)
    /**
     * Null stands for no text available to paste.
     */
    fun paste(): String?
    fun openUrl(url: String)
    /**
     * Unlike openUrl, the caller builds the intent, so any system screen can be opened.
     */
    fun openSystem(intent: Intent)
    /** Open a document picker; deliver the chosen file's text (or null on cancel/error). */
    fun pickTextFile(onResult: (String?) -> Unit)
    /** Open the save-file picker; write [text] to the chosen document. */
    fun saveTextFile(name: String, text: String)
    /** Request runtime permissions; deliver whether all were granted. */
    fun requestPermissions(perms: Array<String>, onResult: (granted: Boolean) -> Unit)
    /** Restart the app to apply a changed UI language. */
    fun restartForLanguage()
    /**
     * Ask a yes/no question: true for [okLabel], false for [cancelLabel] or a closed dialog, null
     * when no dialog can be shown.
     */
    suspend fun confirm(title: String, message: String, okLabel: String, cancelLabel: String): Boolean? = null
}
