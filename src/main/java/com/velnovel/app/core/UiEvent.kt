package com.velnovel.app.core

import android.content.Intent
import androidx.annotation.StringRes
import com.velnovel.app.core.model.Server

/** One-shot signals from the VM to the UI. */
sealed class UiEvent {
    /** A string resource message with optional format args (see [Text] for a pre-formatted string). */
    class Message(@StringRes val res: Int, vararg val args: Any) : UiEvent()

    /** A free-text message, not a resource. */
    class Text(val text: String) : UiEvent()

    /** An intent the UI has to launch to obtain a permission. */
    class NeedsPermission(val intent: Intent) : UiEvent()

    /** A connection attempt failed, with the server and reason when known. */
    class ConnectionFailed(val server: Server?, val reason: String?) : UiEvent()
}
