/*
 * Turns a per-item content-type lambda into an index lookup over a list.
 */
package com.velnovel.app.ui.settings

class LogsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
