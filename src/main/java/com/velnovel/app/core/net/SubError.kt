/*
 * Subscription failures as an exception hierarchy; each case has a fixed message, and Http
 * includes its status code.
 */
package com.velnovel.app.core.net

sealed class SubError(msg: String) : Exception(msg) {
    object InvalidUrl : SubError("invalid URL")
    object Empty : SubError("no servers")
    object DeviceLimit : SubError("device limit reached")
    object TooLarge : SubError("response too large")
    class Http(val code: Int) : SubError("HTTP $code")
    object Unsigned : SubError("unsigned response")
}
