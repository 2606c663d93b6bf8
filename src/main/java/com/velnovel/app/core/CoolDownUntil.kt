/*
 * Adapts a cool-down book into a function from key to its until value.
 */
package com.velnovel.app.core

internal class CoolDownUntil(private val book: AutoSelect.CoolDownBook) : (String) -> Long {
    override fun invoke(key: String): Long = book.until(key)
}
