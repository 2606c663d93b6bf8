package com.velnovel.app.core

import android.net.Network

/** Called by the network callback when a network is lost. */
internal fun ConnectionCoordinator.onNetworkLost(network: Network) {
    // Only clears when the lost network is the remembered one; losing another network keeps it.
    if (lastNetwork == network) lastNetwork = null
}
