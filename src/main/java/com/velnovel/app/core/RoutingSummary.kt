package com.velnovel.app.core

import com.velnovel.app.core.settings.PerAppMode

/**
 * What is actually going to happen with traffic, derived from [RoutingInput] alone
 * (intentions → consequences, as plain data). The UI renders it; the contradictions
 * and notices come out here.
 *
 * Parts:
 * - [result] — the overall outcome of the app and site rules combined.
 * - [warnings] — what contradicts itself or looks wrong. An empty set means no remarks.
 * - [browsersOutside] — browsers the tunnel does not reach, sorted.
 *
 * With site mode `ALL` the site rules are off and are not looked at. With `ONLY_LISTED`
 * and an empty list the rules are on but match nothing, which is reported as a warning.
 */
data class RoutingSummary(
    val input: RoutingInput,
    val warnings: Set<Warning>,
    val browsersOutside: List<String>,
) {
    /** The site rules are in effect — not mode ALL, and the list has entries. */
    val sitesRuleActive: Boolean
        get() = input.siteMode != SiteRuleMode.ALL &&
            input.siteDomains + input.siteIps > 0

    /** ONLY with an active list: the rest goes direct. */
    val restDirect: Boolean
        get() = input.siteMode == SiteRuleMode.ONLY_LISTED && sitesRuleActive

    /** The number of site entries (domains + IPs). */
    val siteEntries: Int
        get() = input.siteDomains + input.siteIps

    /**
     * The outcome of combining the per-app and the site rules. The UI translates
     * it into text.
     *
     * When the app rule covers every app (mode ALL, or ONLY_SELECTED with nothing
     * selected), the app axis does not show in the result.
     */
    enum class Result {
        /** All traffic goes over VPN, no site rules in effect. */
        ALL_VPN,
        /** Only the selected applications go over VPN, the rest goes direct. */
        APPS_ONLY,
        /** Everything goes over VPN except the selected applications. */
        APPS_EXCEPT,
        /** Only the listed sites go over VPN, in all applications. */
        SITES_ONLY,
        /** Only the listed sites go over VPN, within the selected applications. */
        SITES_ONLY_IN_APPS,
        /** The listed sites go direct, everything else over VPN, in all applications. */
        SITES_EXCEPT,
        /** The listed sites go direct, everything else over VPN, within the selected applications. */
        SITES_EXCEPT_IN_APPS,
    }

    /**
     * Site rules take precedence over the app axis; the app selection only narrows a site result
     * to the "_IN_APPS" variants.
     */
    val result: Result
        get() {
            // ONLY_SELECTED with no packages counts as covering every app, the same as ALL, so it
            // yields ALL_VPN or a site result without "_IN_APPS".
            val appsAll = input.perAppMode == PerAppMode.ALL ||
                (input.perAppMode == PerAppMode.ONLY_SELECTED && input.perAppPackages.isEmpty())
            return when {
                // Checked first because restDirect implies ONLY_LISTED with entries; the EXCEPT
                // branch below never sees this case.
                restDirect -> if (appsAll) Result.SITES_ONLY else Result.SITES_ONLY_IN_APPS
                // EXCEPT without an active list falls through to the app-only results.
                sitesRuleActive && input.siteMode == SiteRuleMode.EXCEPT_LISTED ->
                    if (appsAll) Result.SITES_EXCEPT else Result.SITES_EXCEPT_IN_APPS
                // Reached when the site rules are off (mode ALL, or a list with no entries).
                appsAll -> Result.ALL_VPN
                // Any per-app mode other than ALL and ONLY_SELECTED ends in APPS_EXCEPT.
                input.perAppMode == PerAppMode.ONLY_SELECTED -> Result.APPS_ONLY
                else -> Result.APPS_EXCEPT
            }
        }

    companion object {
        /**
         * Builds the summary from the input: the browsers left outside the tunnel
         * and the warnings about the chosen modes.
         */
        fun of(i: RoutingInput): RoutingSummary {
            // With site mode ALL the site rules are off, so no browser is listed as outside,
            // whatever the app rules say.
            val outside = if (i.siteMode == SiteRuleMode.ALL) emptyList()
            else i.browsers
                .filter { pkg -> !AppsFilter.enters(i.perAppMode, i.perAppPackages, pkg) }
                .sorted()

            // Insertion order is kept, so the warnings come out in the order they are checked
            // below.
            val w = LinkedHashSet<Warning>()
            // Same test as sitesRuleActive, repeated because no summary exists yet at this point.
            val active = i.siteMode != SiteRuleMode.ALL &&
                i.siteDomains + i.siteIps > 0
            // This check and the next one are mutually exclusive, so ONLY_LISTED always adds
            // exactly one of the two warnings.
            if (i.siteMode == SiteRuleMode.ONLY_LISTED && active) {
                w += Warning.SITES_ONLY_REST_DIRECT
            }
            // Mode ONLY with an empty list: the rules are on but have nothing in them.
            if (i.siteMode == SiteRuleMode.ONLY_LISTED && !active) {
                w += Warning.SITES_ONLY_EMPTY
            }
            // The site rules apply only to tunneled traffic. A browser outside the tunnel is not affected.
            if (active && outside.isNotEmpty()) w += Warning.BROWSER_OUTSIDE_TUNNEL
            // This is reported even though result treats the empty selection as covering all apps.
            if (i.perAppMode == PerAppMode.ONLY_SELECTED && i.perAppPackages.isEmpty()) {
                w += Warning.APPS_ONLY_EMPTY
            }

            return RoutingSummary(i, w, outside)
        }
    }
}
