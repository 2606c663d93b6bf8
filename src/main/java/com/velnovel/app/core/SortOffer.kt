/*
 * Lists subscription ids to sort; the nanoTime token makes offers with equal ids compare unequal.
 */
package com.velnovel.app.core

data class SortOffer(
    val subscriptionIds: List<String>,
    val token: Long = System.nanoTime()
)
