/*
 * Serializes a tunnel's settings to a JSON string and reads them back from a tunnel.json file in a
 * given directory. toJson writes every field but leaves out the two nullable strings when they are
 * null. read turns an absent or empty key for those strings back into null, and fills defaults for
 * most other keys. Reading returns null instead of throwing when the file or its content cannot be
 * parsed.
 */
package com.velnovel.app.vpn

import com.velnovel.app.core.Constants
import java.io.File
import kotlin.io.readText
import org.json.JSONArray
import org.json.JSONObject

data class TunnelSpec(
    val core: String,
    val configFile: String,
    val serverId: String?,
    val serverName: String,
    val sessionName: String,
    val mtu: Int,
    val ipv6: Boolean,
    val dns: List<String>,
    val perAppMode: String,
    val perAppPackages: List<String>,
    val keepAlive: Boolean,
    val awgAddresses: List<String> = emptyList(),
    val awgRoutes: List<String> = emptyList(),
    val powerSave: Boolean = false,
    val killSwitch: Boolean = false,
    val providerConfig: Boolean = false,
    val fallbackConfigFile: String? = null,
) {
    /**
     * Lists are written as JSON arrays so that read's list helper can rebuild them element by
     * element.
     */
    fun toJson(): String = JSONObject().apply {
        put("core", core)
        put("configFile", configFile)
        put("serverName", serverName)
        if (serverId != null) put("serverId", serverId)
        put("sessionName", sessionName)
        put("mtu", mtu)
        put("ipv6", ipv6)
        put("dns", JSONArray(dns))
        put("perAppMode", perAppMode)
        put("perAppPackages", JSONArray(perAppPackages))
        put("keepAlive", keepAlive)
        put("awgAddresses", JSONArray(awgAddresses))
        put("awgRoutes", JSONArray(awgRoutes))
        put("powerSave", powerSave)
        put("killSwitch", killSwitch)
        put("providerConfig", providerConfig)
        // Leaving the key out lets read map it back to null, because optString gives an empty
        // string for a missing key.
        if (fallbackConfigFile != null) put("fallbackConfigFile", fallbackConfigFile)
    }.toString()

    companion object {
        const val FILE = "tunnel.json"

        // A missing key, or a value that is not an array, yields an empty list instead of an
        // error.
        private fun JSONObject.list(k: String): List<String> =
            optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

        // Only configFile is required, so a missing configFile throws inside runCatching and read
        // returns null, as it also does for a missing file or malformed JSON. Other keys fall back
        // to defaults: a file holding just {"configFile":"a.json"} gives mtu MTU_DEFAULT,
        // perAppMode "all" and empty lists.
        fun read(dir: File): TunnelSpec? = runCatching {
            val o = JSONObject(File(dir, FILE).readText())
            TunnelSpec(
                core = o.optString("core", "xray"),
                configFile = o.getString("configFile"),
                serverId = o.optString("serverId").ifEmpty { null },
                serverName = o.optString("serverName"),
                sessionName = o.optString("sessionName", "Hammer Proxy"),
                mtu = o.optInt("mtu", Constants.Network.MTU_DEFAULT),
                ipv6 = o.optBoolean("ipv6", false),
                dns = o.list("dns"),
                perAppMode = o.optString("perAppMode", "all"),
                perAppPackages = o.list("perAppPackages"),
                keepAlive = o.optBoolean("keepAlive", false),
                awgAddresses = o.list("awgAddresses"),
                awgRoutes = o.list("awgRoutes"),
                powerSave = o.optBoolean("powerSave", false),
                killSwitch = o.optBoolean("killSwitch", false),
                providerConfig = o.optBoolean("providerConfig", false),
                fallbackConfigFile = o.optString("fallbackConfigFile").ifEmpty { null },
            )
        }.getOrNull()
    }
}
