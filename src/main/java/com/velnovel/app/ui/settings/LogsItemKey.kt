/*
 * Turns a per-item key lambda into an index lookup over a list.
 */
package com.velnovel.app.ui.settings

class LogsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
