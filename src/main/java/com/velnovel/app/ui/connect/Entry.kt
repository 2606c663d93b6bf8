package com.velnovel.app.ui.connect

import com.velnovel.app.core.mode.ServerGroups
import com.velnovel.app.core.model.Server

/** One selectable row: a single server OR a server group. */
sealed class Entry {
    /**
     * Wraps exactly one server for selection.
     */
    data class One(val server: Server) : Entry()
    /**
     * Wraps a whole group, selected as a single entry.
     */
    data class Group(val group: ServerGroups.Group) : Entry()
}
