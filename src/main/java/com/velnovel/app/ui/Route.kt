package com.velnovel.app.ui

/** Detail destinations pushed onto the stack on top of the tabs. */
sealed interface Route {
    /**
     * Data classes compare by id, so pushing the same server twice yields equal routes.
     */
    data class ServerInfo(val id: String) : Route
    /**
     * A null id opens the form for a new server rather than editing one.
     */
    data class ServerForm(val id: String?) : Route
    data object Network : Route
    data object Routing : Route
    data object Advanced : Route
    /**
     * The key is passed through as given; it is not checked here.
     */
    data class RuleEditor(val key: String) : Route
    data object ExcludedCountries : Route
    data object GeoFiles : Route
    data object PerApp : Route
    data object SiteRules : Route
    data object AppLock : Route
    data object Subscriptions : Route
    data object Logs : Route
    data object About : Route
    data object Globe : Route
    data object VpnProfile : Route
    data object TvPair : Route   // pair a TV
    /**
     * Object routes carry no arguments and are all equal to themselves.
     */
    data object AllSettings : Route   // every preference in one list
    /** Send-to-TV flow, optionally with a pairing uri and a subscription id. */
    data class SendToTv(val pairUri: String? = null, val subscriptionId: String? = null) : Route
    /** The onboarding opened again from a help button: [step] is an OnboardingStep ordinal. */
    data class Onboarding(val step: Int, val tip: Boolean) : Route
    data object RoutingRules : Route
    data object RoutingPresets : Route
}
