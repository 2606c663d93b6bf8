package com.velnovel.app.core

/**
 * What opening one of the app's own links should do, decided purely from
 * the URI, so the decision is unit-testable and the deep-link / import flows
 * share a single classifier.
 */
sealed class LinkAction {

    /** The link points at a server list to subscribe to. */
    data class AddSubscription(
        val url: String,
        val name: String?,
        val branding: Branding? = null,
        val startKeys: List<String> = emptyList(),
        val signKey: String? = null,
        val mirrors: List<String> = emptyList(),
    ) : LinkAction() {
        /** The first of the start keys, or null when there are none. */
        val bootstrapKey: String? get() = startKeys.firstOrNull()
    }

    /** Raw config text to import as servers. */
    data class ImportServers(val text: String) : LinkAction()

    /** An `ssconf` link that has to be resolved first. */
    data class ResolveSsconf(val url: String) : LinkAction()

    /** Connect. */
    object Connect : LinkAction()

    /** Open the app and show the server list. */
    object ShowServers : LinkAction()
}
