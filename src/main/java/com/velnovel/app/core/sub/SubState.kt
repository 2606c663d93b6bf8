/*
 * Classifies a subscription's state string and splits its server list into real servers and
 * placeholder entries. The parse step normalizes a raw header value, isBlocking treats every
 * non-null state other than ACTIVE as blocking, and evaluate combines both to decide whether the
 * caller should keep the servers it already has. The hwidNotice step reads a directive map
 * separately.
 */
package com.velnovel.app.core.sub

import com.velnovel.app.core.model.Server

object SubState {
    const val ACTIVE = "active"
    const val PLACEHOLDER = "placeholder"

    private val KNOWN: Set<String> = setOf(
        ACTIVE, "expired", "limited", "disabled", "device_limit",
        "hwid_required", "no_hosts",
    )

    fun getKNOWN(): Set<String> = KNOWN

    // Normalized (trimmed, lowercase) state, or null when absent or blank.
    fun parse(raw: String?): String? {
        val v = raw?.trim()?.lowercase()
        // A value that is blank after trimming returns null, so "  " yields null and
        // isBlocking(null) is false.
        return if (v.isNullOrEmpty()) null else v
    }

    // Any state other than ACTIVE blocks the subscription.
    fun isBlocking(state: String?): Boolean = state != null && state != ACTIVE

    private val ZERO_UUID = Regex("00000000-0000-0000-0000-000000000000")

    fun isPlaceholder(address: String, port: Int, link: String): Boolean =
        (address == "0.0.0.0" && port == 1) || ZERO_UUID.containsMatchIn(link)

    fun isPlaceholder(s: Server): Boolean = isPlaceholder(s.address, s.port, s.link)

    data class Verdict(
        val servers: List<Server>,
        val state: String?,
        val stubReason: String?,
        val keepExisting: Boolean,
    )

    /**
     * Compares headerState exactly, so callers must pass it through parse first; unparsed "Active"
     * counts as blocking. For example, a null header with only stubs yields PLACEHOLDER and
     * keepExisting true.
     */
    fun evaluate(headerState: String?, servers: List<Server>): Verdict {
        val stubs = servers.filter { isPlaceholder(it) }
        val real = servers.filterNot { isPlaceholder(it) }
        val reason = stubs.firstOrNull()?.name?.takeIf { it.isNotBlank() }
        return when {
            isBlocking(headerState) -> Verdict(real, headerState, reason, true)
            real.isEmpty() && stubs.isNotEmpty() -> Verdict(emptyList(), PLACEHOLDER, reason, true)
            else -> Verdict(real, if (headerState == ACTIVE) ACTIVE else null, null, false)
        }
    }

    enum class HwidNotice { MAX_DEVICES, NOT_SUPPORTED }

    fun hwidNotice(d: Map<String, String>): HwidNotice? = when {
        // Checked first, so NOT_SUPPORTED wins when both flags are set.
        Directives.bool(d["x-hwid-not-supported"]) == true -> HwidNotice.NOT_SUPPORTED
        Directives.bool(d["x-hwid-max-devices-reached"]) == true ||
            Directives.bool(d["x-hwid-limit"]) == true -> HwidNotice.MAX_DEVICES
        else -> null
    }
}
