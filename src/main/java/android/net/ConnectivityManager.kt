/*
 * Reports a fixed network state with one active unmetered network whose capabilities are always
 * available, while registering or unregistering callbacks does nothing.
 */
package android.net

class ConnectivityManager {
    open class NetworkCallback {
        open fun onAvailable(network: Network) {}
        open fun onLost(network: Network) {}
        open fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {}
    }

    /**
     * Returns new capabilities for any argument, including null.
     */
    fun getNetworkCapabilities(n: Any?): NetworkCapabilities? = NetworkCapabilities()
    fun registerDefaultNetworkCallback(cb: NetworkCallback) {}
    fun unregisterNetworkCallback(cb: NetworkCallback) {}

    val activeNetwork: Network? = Network()
    var isActiveNetworkMetered: Boolean = false
        private set
}
