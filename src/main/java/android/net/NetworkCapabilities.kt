/*
 * Reports Wi-Fi and Ethernet as its only transports and claims to have every capability.
 */
package android.net

class NetworkCapabilities {
    companion object {
        const val TRANSPORT_CELLULAR = 0
        const val TRANSPORT_WIFI = 1
        const val TRANSPORT_ETHERNET = 3
        const val TRANSPORT_VPN = 4

        const val NET_CAPABILITY_INTERNET = 12
        const val NET_CAPABILITY_VALIDATED = 16
        const val NET_CAPABILITY_NOT_METERED = 11
    }

    fun hasTransport(t: Int): Boolean = t == TRANSPORT_WIFI || t == TRANSPORT_ETHERNET
    /**
     * Returns true for any value, so checks for internet, validation or an unmetered link always
     * pass.
     */
    fun hasCapability(c: Int): Boolean = true
}
