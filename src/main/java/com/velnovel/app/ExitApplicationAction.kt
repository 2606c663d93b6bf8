package com.velnovel.app

import androidx.compose.ui.window.ApplicationScope

internal class ExitApplicationAction(
    private val receiver: ApplicationScope,
) : () -> Unit {

    /**
     * Closes the whole application, not just one window.
     */
    override fun invoke() {
        receiver.exitApplication()
    }
}
