package com.velnovel.app.ui.settings

import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.settings.WarpMode
import com.velnovel.app.ui.PlatformActions

/**
 * Switches the WARP mode to [mode] once a WARP account is at hand: the cached one, or a fresh
 * registration. Without an account the mode stays as it was and a toast says so.
 */
suspend fun generateWarp(app: HammerApp, settings: Settings, mode: WarpMode, platform: PlatformActions) {
    if (app.warp.ensureAccount() == null) {
        platform.toast(app.getString(R.string.warp_failed))
        return
    }
    settings.warpMode = mode
    platform.toast(app.getString(R.string.warp_added))
}
