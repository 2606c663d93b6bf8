package com.velnovel.app.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tab-root + a push stack for detail screens (routing rules, per-app, lock, …). */
@Stable
class Navigator {
    /**
     * Changing tab alone keeps pushed routes; use reset to drop them as well.
     */
    var tab: Tab by mutableStateOf(Tab.CONNECT)
    val stack = mutableStateListOf<Route>()
    /**
     * Null means a tab root is showing; the last pushed route is drawn on top.
     */
    val top: Route? get() = stack.lastOrNull()

    fun push(r: Route) { stack.add(r) }
    /**
     * Returns false on an empty stack so the caller can let the back press fall through to the
     * system.
     */
    fun pop(): Boolean = if (stack.isEmpty()) false else { stack.removeAt(stack.lastIndex); true }

    /** Jump to a shell tab; clears any pushed detail routes. */
    fun reset(t: Tab) { stack.clear(); tab = t }
}
