/*
 * Wraps the application scope's exit call as a plain no-argument callback.
 */
package com.velnovel.app

import androidx.compose.ui.window.ApplicationScope

internal class ExitApplicationAction(
    private val applicationScope: ApplicationScope,
) : () -> Unit {

    override fun invoke() {
        applicationScope.exitApplication()
    }
}
