/*
 * Returns the exit country by delegating to Region, which may give null.
 */
package com.velnovel.app.core

import com.velnovel.app.core.net.Region

internal fun ConnectionCoordinator.onStateExitCountry(): String? = Region.exitCountry()
