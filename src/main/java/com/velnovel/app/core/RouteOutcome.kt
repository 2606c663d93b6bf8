package com.velnovel.app.core

/**
 * What happens to a connection, as decided by [RoutingModel].
 */
enum class RouteOutcome {
    /** This app does not enter the tunnel at all. */
    DIRECT_NO_TUNNEL,

    /** The app enters, but a site rule pushes this destination out. */
    DIRECT_BY_SITE_RULE,

    /** Through the node. */
    VPN,
}
