package com.velnovel.app.core.mode

import com.velnovel.app.core.AutoSelect

/** РЕЖИМ АВТО: выбор сервера целиком отдаётся общему ядру AutoSelect. */
object AutoStrategy : SelectionStrategy {
    /**
     * AUTO applies the shared core ranking unchanged; other strategies either filter candidates or
     * reorder its result.
     */
    override val mode = ConnectMode.AUTO

    /** Порядок из общего ядра AutoSelect. */
    override fun rank(candidates: List<AutoSelect.Candidate>, ctx: AutoSelect.Context): List<AutoSelect.Candidate> = AutoSelect.rank(candidates, ctx)
}
