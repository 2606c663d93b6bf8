package com.velnovel.app.core.ping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [block] in a fresh IO-dispatcher scope, returning its result. */
internal suspend fun <T> coroutineScopeIO(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.IO) { block() }
