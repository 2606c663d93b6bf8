package com.velnovel.app.core

/** The kinds of network the app tells apart; [key] is the stable identifier. */
enum class NetKind(val key: String) {
    /**
     * The keys are stable identifiers, so renaming an entry must keep its key.
     */
    WIFI("wifi"),
    CELLULAR("cellular"),
    OTHER("other"),
}
