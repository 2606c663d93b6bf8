package com.velnovel.app.core.mode

import com.velnovel.app.core.AutoSelect

/** РЕЖИМ «ДЛЯ КИНО».
 *
 *  Берёт порядок общего ядра [AutoSelect] и переставляет его по скорости:
 *    1) серверы ≥ MIN_GOOD_MBPS — по убыванию скорости;
 *    2) серверы без замера — следом, в прежнем порядке;
 *    3) медленные — в конец.
 *  На fast-path последний удачный сервер остаётся первым, если он не медленный. */
object CinemaStrategy : SelectionStrategy {
    override val mode = ConnectMode.CINEMA
    /** Минимальная скорость (Мбит/с) «хорошего» сервера. */
    const val MIN_GOOD_MBPS = 8.0

    /** Режиму нужен замер скорости. */
    override val wantsThroughput = true

    /** Без фонового перемера во время подключения. */
    override var backgroundResweepWhileConnected = false
        private set

    override fun rank(candidates: List<AutoSelect.Candidate>, ctx: AutoSelect.Context): List<AutoSelect.Candidate> {
        val base = AutoSelect.rank(candidates, ctx)
        if (base.isEmpty()) return base
        // A null speed counts as 0.0 here, so unmeasured servers never land in this group; for
        // example, speeds 12, 9 and 8 are kept in that order.
        val good = base.filter { (it.mbps ?: 0.0) >= MIN_GOOD_MBPS }.sortedByDescending { it.mbps }
        val unknown = base.filter { it.mbps == null } // без замера — после быстрых
        // Each server falls into exactly one of the three groups, so the combined list has the
        // same size as the base list.
        val slow = base.filter { it.mbps != null && it.mbps < MIN_GOOD_MBPS }
        val ordered = good + unknown + slow
        // The last good id is looked up in the filtered list, so an id not among the candidates
        // gives no pinned server.
        val last = ctx.lastGoodId?.let { id -> ordered.firstOrNull { it.id == id } }
        // The last good server is pinned first only on the fast path, and only if it is unmeasured
        // or at least MIN_GOOD_MBPS; a slow one stays at the end.
        val pinLastGood = last != null && AutoSelect.isFastPath(base, ctx) &&
            (last.mbps == null || last.mbps >= MIN_GOOD_MBPS)
        // Топ = последний удачный сервер, остальные — в порядке по скорости.
        return if (pinLastGood) listOf(last) + ordered.filter { it.id != last.id } else ordered
    }

    override val failoverWhenDead get() = super.failoverWhenDead
}
