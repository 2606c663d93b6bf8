/*
 * Serves as a key-event callback: an Escape key-down is consumed and moves navigation back, and
 * every other event is passed on unhandled.
 */
package com.velnovel.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.velnovel.app.ui.Tab

/** Esc: back up the sub-screen stack, else jump to Connect. */
internal object EscapeKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown || e.key != Key.Escape) return false
        val nav = app.navigator
        if (!nav.pop() && nav.tab != Tab.CONNECT) nav.tab = Tab.CONNECT
        // The key counts as consumed even when nothing was popped and the Connect tab was already
        // showing.
        return true
    }
}
