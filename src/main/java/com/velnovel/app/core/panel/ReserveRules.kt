package com.velnovel.app.core.panel

import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription

/**
 * Резерв — чистые правила видимости и активации. Вне Android, платформенно.
 * Сервер-резерв скрыт из списка, пока фича `reserve` подписки не активирована.
 */
object ReserveRules {

    /** Окно, в котором считаются недавние провалы подписок. */
    const val WINDOW_MS = 10 * 60 * 1000L

    /**
     * Сервер-резерв скрыт, если у подписки есть фича `reserve`, но резерв не активен.
     * Нет самой подписки или нет фичи `reserve` — НЕ повод прятать.
     */
    fun isHidden(s: Server, sub: Subscription?): Boolean =
        s.isReserve && sub != null && sub.hasFeature("reserve") && !sub.reserveActive

    /**
     * Прятать резерв можно лишь там, где у той же подписки есть обычные (не резервные)
     * серверы — иначе подписка в списке становится пустой.
     */
    fun visible(servers: List<Server>, subs: List<Subscription>): List<Server> {
        val byId = subs.associateBy { it.id }
        val hasNormal = servers.filter { !it.isReserve }
            .mapNotNull { it.subscriptionId }.toSet()
        return servers.filter {
            val hidden = isHidden(it, byId[it.subscriptionId]) && it.subscriptionId in hasNormal
            !hidden
        }
    }

    /**
     * Решение об активации резерва. Окно скользящее: от более поздней из отметок
     * [lastSuccessAt] и `now - WINDOW_MS`. Провалившимися считаются id из [scope],
     * чей провал в [failedAt] позже начала окна; активировать, если их не меньше
     * трёх (или всех, если в [scope] меньше трёх). Пустой [scope] — активировать.
     */
    fun shouldActivate(scope: Collection<String>, failedAt: Map<String, Long>,
                       lastSuccessAt: Long, now: Long): Boolean {
        if (scope.isEmpty()) return true
        val since = maxOf(lastSuccessAt, now - WINDOW_MS)
        val failed = scope.count { (failedAt[it] ?: 0L) > since }
        return failed >= minOf(3, scope.size)
    }
}
