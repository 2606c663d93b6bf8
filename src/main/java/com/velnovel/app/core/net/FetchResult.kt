package com.velnovel.app.core.net

import com.velnovel.app.core.model.Server

/**
 * Result of one subscription fetch: the parsed servers plus optional provider metadata, where null
 * means the value was not supplied. skippedSchemes, directives and headers default to empty rather
 * than null. Because rawBody is a ByteArray, the generated equals and hashCode compare it by
 * reference, not by content, so two results holding identical bytes in separate arrays are not
 * equal.
 */
data class FetchResult(
    val servers: List<Server>,
    val profileTitle: String? = null,
    val uploadBytes: Long? = null,
    val downloadBytes: Long? = null,
    val totalBytes: Long? = null,
    val expireAt: Long? = null,
    val updateIntervalHours: Int? = null,
    val webPageUrl: String? = null,
    val supportUrl: String? = null,
    val announce: String? = null,
    /** Subscription info block attributes. */
    val subInfoColor: String? = null,
    val subInfoText: String? = null,
    val subInfoButtonText: String? = null,
    val subInfoButtonLink: String? = null,
    /** Replacement profile URL and domain announced by the provider. */
    val newUrl: String? = null,
    val newDomain: String? = null,
    /** Provider-reported subscription state. */
    val subState: String? = null,
    /** User agent the provider asks to be used. */
    val customUserAgent: String? = null,
    /** Extra domains to route directly or to block. */
    val routingDirectDomains: List<String>? = null,
    val routingBlockDomains: List<String>? = null,
    /** TLS fragmentation settings. */
    val fragmentEnabled: Boolean? = null,
    val fragmentLength: String? = null,
    val fragmentInterval: String? = null,
    /** Subscription theming URLs. */
    val logoUrl: String? = null,
    val backgroundUrl: String? = null,
    /** Provider name and accent colour. */
    val providerName: String? = null,
    val brandColor: String? = null,
    val username: String? = null,
    /** Days until the subscription expires. */
    val daysLeft: Int? = null,
    /** Share-URI schemes that weren't recognised. */
    val skippedSchemes: List<String> = emptyList(),
    /** Raw metadata directives. */
    val directives: Map<String, String> = emptyMap(),
    /** The fetched payload and the response headers. */
    val rawBody: ByteArray? = null,
    val headers: Map<String, String> = emptyMap(),
)
