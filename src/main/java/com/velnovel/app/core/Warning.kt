package com.velnovel.app.core

/** Semantic key for an entry warning; mapped to a string resource in the UI. */
enum class Warning {
    /** Split mode "sites": everything else goes out directly. */
    SITES_ONLY_REST_DIRECT,
    /** Split mode "sites" but the selected site list is empty. */
    SITES_ONLY_EMPTY,

    /** The browser's traffic is outside the tunnel. */
    BROWSER_OUTSIDE_TUNNEL,
    /** Split mode "apps" but the tunneled-apps list is empty. */
    APPS_ONLY_EMPTY,
}
