package com.velnovel.app.core.sub

// Default live server id source: always reports none.
internal object NoLiveServerId : () -> String? {
    /**
     * Callers treat null as no server being live.
     */
    override fun invoke(): String? = null
}
