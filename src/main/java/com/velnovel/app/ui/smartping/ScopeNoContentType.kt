package com.velnovel.app.ui.smartping

/** Default content type for the list's items: none. */
object ScopeNoContentType : (Any?) -> Void? {
    /**
     * Null means no content type, so all items share one reuse pool.
     */
    override fun invoke(item: Any?): Void? = null
}
