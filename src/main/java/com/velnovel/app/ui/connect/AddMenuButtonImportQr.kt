/*
 * Forwards its text argument, with app and platform, to importAny and returns when it does.
 */
package com.velnovel.app.ui.connect

import com.velnovel.app.HammerApp
import com.velnovel.app.ui.PlatformActions

internal suspend fun addMenuButtonImportQr(
    app: HammerApp,
    text: String,
    platform: PlatformActions,
) {
    importAny(app, text, platform)
}
