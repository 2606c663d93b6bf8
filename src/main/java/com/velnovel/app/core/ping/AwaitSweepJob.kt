package com.velnovel.app.core.ping

import kotlinx.coroutines.Job

/** Waits for the given sweep job, if any, to finish. */
internal suspend fun awaitSweepJob(job: Job?) { job?.join() }
