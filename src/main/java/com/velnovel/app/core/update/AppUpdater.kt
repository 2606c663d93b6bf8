package com.velnovel.app.core.update

/**
 * Update switch. Updating is disabled; [enabled] is always false.
 */
class AppUpdater {
    /**
     * Constant false; callers checking this never start an update.
     */
    val enabled: Boolean = false
}
