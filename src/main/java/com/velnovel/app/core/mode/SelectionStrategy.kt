package com.velnovel.app.core.mode

import com.velnovel.app.core.AutoSelect

interface SelectionStrategy {
    val mode: ConnectMode
    /** Отранжировать кандидатов (ЧИСТАЯ AutoSelect.rank либо обёртка). */
    fun rank(candidates: List<AutoSelect.Candidate>, ctx: AutoSelect.Context): List<AutoSelect.Candidate>
    /** Переключаться ли на другой сервер при отказе; ручной режим — false. */
    val failoverWhenDead: Boolean get() = true
    /** Режиму нужен фоновый замер скорости. */
    val wantsThroughput: Boolean get() = false
    /** Фоновый перемер серверов во время подключения; режим «для кино» — false. */
    val backgroundResweepWhileConnected get() = true
}
