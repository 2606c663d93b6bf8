package com.velnovel.app.core

import com.velnovel.app.core.net.Region

/** Looks up the exit country during verification. */
internal fun ConnectionCoordinator.verifyExitCountry(): String? = Region.exitCountry()
