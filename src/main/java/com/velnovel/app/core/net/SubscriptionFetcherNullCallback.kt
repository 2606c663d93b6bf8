/*
 * A callback object whose invoke returns null typed as Void?.
 */
package com.velnovel.app.core.net

internal object SubscriptionFetcherNullCallback : () -> Void? {
    override fun invoke(): Void? = null
}
