package com.velnovel.app.core

/**
 * What actually happens to a connection: the app filter first, then the site rule.
 * Pure and shared, so every caller uses the same order.
 */
object RoutingModel {
    fun route(i: RoutingInput, pkg: String, siteListed: Boolean): RouteOutcome {
        // The app filter is checked first, so an excluded app never reaches the site rule.
        if (!AppsFilter.enters(i.perAppMode, i.perAppPackages, pkg)) return RouteOutcome.DIRECT_NO_TUNNEL
        return when (i.siteMode) {
            SiteRuleMode.ALL -> RouteOutcome.VPN
            // An empty list (zero domains plus zero IPs) sends everything through the VPN.
            SiteRuleMode.ONLY_LISTED ->
                if (i.siteDomains + i.siteIps == 0 || siteListed) RouteOutcome.VPN else RouteOutcome.DIRECT_BY_SITE_RULE
            // An empty list excludes nothing.
            SiteRuleMode.EXCEPT_LISTED ->
                if (i.siteDomains + i.siteIps > 0 && siteListed) RouteOutcome.DIRECT_BY_SITE_RULE else RouteOutcome.VPN
        }
    }
}
