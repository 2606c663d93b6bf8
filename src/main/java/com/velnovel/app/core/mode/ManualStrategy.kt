package com.velnovel.app.core.mode

import com.velnovel.app.core.AutoSelect

/** РЕЖИМ «ВРУЧНУЮ»: порядок ядра [AutoSelect], без переключения на другой сервер при отказе. */
object ManualStrategy : SelectionStrategy {
    override val mode = ConnectMode.MANUAL
    /**
     * With this false, a dead server is not replaced by another one.
     */
    override var failoverWhenDead = false // ручной = никаких обходов
        private set
    override fun rank(candidates: List<AutoSelect.Candidate>, ctx: AutoSelect.Context): List<AutoSelect.Candidate> = AutoSelect.rank(candidates, ctx)
}
