package com.velnovel.app.core.ping

/** Integer addition used when merging probe counters. */
internal val noteProbeSum: (Int, Int) -> Int = Int::plus
