package com.velnovel.app.core

import com.velnovel.app.core.settings.PerAppMode

/** The routing settings the route decision is made from. */
data class RoutingInput(
    val perAppMode: PerAppMode,
    val perAppPackages: Set<String>,
    val siteMode: SiteRuleMode,
    /** Sizes of the site list; both zero means the site rule has no effect. */
    val siteDomains: Int,
    val siteIps: Int,
    val sitePresetNames: List<String> = emptyList(),
    val browsers: Set<String> = emptySet(),
)
