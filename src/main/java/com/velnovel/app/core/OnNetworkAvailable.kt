package com.velnovel.app.core

import android.net.Network

/** Called by the network callback when a network becomes available. */
internal fun ConnectionCoordinator.onNetworkAvailable(network: Network) {
    // Remember the new network before comparing, so the next callback compares against this one.
    val prev = lastNetwork; lastNetwork = network
    if (AutoSelect.networkChanged(prev?.networkHandle, network.networkHandle)) recheckAfterNetworkChange()
}
