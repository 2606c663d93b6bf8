package com.velnovel.app.ui.connect

import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.ui.PlatformActions

/** Cloudflare WARP — generate a config and import it as a subscription. */
internal suspend fun addMenuButtonWarp(
    app: HammerApp,
    platform: PlatformActions,
) {
    val conf = app.warp.generateConf()
    // A null config means generation failed; nothing is imported then.
    if (conf == null) {
        platform.toast(app.getString(R.string.warp_failed))
    } else {
        // The generated config is imported as subscription text labelled "Cloudflare WARP".
        app.subscriptions.importText(conf, "Cloudflare WARP")
        platform.toast(app.getString(R.string.warp_added))
    }
}
