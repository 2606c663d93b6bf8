/*
 * Pairs a title with an optional subtitle that defaults to null.
 */
package com.velnovel.app.ui.components

data class Option(val title: String, val subtitle: String? = null)
