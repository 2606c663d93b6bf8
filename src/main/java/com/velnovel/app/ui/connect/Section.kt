package com.velnovel.app.ui.connect

import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription

/** A titled card of servers, grouped by [SectionKind]. */
data class Section(
    val key: String,
    val title: String,
    val kind: SectionKind,
    val servers: List<Server>,
    /** Subscription backing this section, if any. */
    val sub: Subscription? = null,
)
