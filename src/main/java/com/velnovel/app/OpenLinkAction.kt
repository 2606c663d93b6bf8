/*
 * Strips surrounding whitespace from the link, then hands it to handleLink.
 */
package com.velnovel.app

import kotlinx.coroutines.CoroutineScope

fun openLink(l: String, platform: DesktopPlatform, scope: CoroutineScope) =
    handleLink(l.trim(), platform, scope)
