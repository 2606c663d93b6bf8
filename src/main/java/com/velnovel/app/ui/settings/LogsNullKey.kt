/*
 * A key function that ignores its argument and always returns null.
 */
package com.velnovel.app.ui.settings

object LogsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
