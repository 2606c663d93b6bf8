package com.velnovel.app.core

/** Optional provider branding: logo, background, color and display name. */
data class Branding(val logo: String?, val background: String?, val color: String?, val name: String?) {
    /**
     * True only when all four fields are null; empty strings still count as set.
     */
    fun isEmpty() = logo == null && background == null && color == null && name == null
}
