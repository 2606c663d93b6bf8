package com.velnovel.app.core.speed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.BatteryManager

/** Что мешает отправить суспензивный замер. */
object ProbeGuard {
    /** Ниже этого уровня без зарядки probe отключается. */
    const val LOW_BATTERY_PCT = 20

    enum class Verdict { OK, METERED, LOW_BATTERY }

    /**
     * Чистая решающая логика без зависимостей от Android. Низкий батарей не
     * повод блокировать, если телефон заряжается.
     */
    fun decide(metered: Boolean, batteryPct: Int?, charging: Boolean): Verdict =
        when {
            // A metered network blocks the probe even when battery is low or charging, since this
            // branch is checked first.
            metered -> Verdict.METERED
            // An unknown level (null) never blocks; charging or full overrides a low level.
            batteryPct != null && batteryPct < LOW_BATTERY_PCT && !charging -> Verdict.LOW_BATTERY
            else -> Verdict.OK
        }

    /**
     * Снимает сигналы платформы и решает. При любой ошибке возвращает OK.
     */
    fun current(context: Context): Verdict = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val metered = cm.isActiveNetworkMetered

        // A null receiver returns the sticky battery broadcast without registering anything.
        val batt = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val present = batt?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false) ?: false
        val level = batt?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batt?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Scale is normalised to percent with integer division, e.g. level 57 of scale 200 gives
        // 28; a missing battery or bad extras give null.
        val pct = if (present && level >= 0 && scale > 0) level * 100 / scale else null
        val status = batt?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Full counts as charging, so a phone at full charge is never blocked.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL

        decide(metered, pct, charging)
    }.getOrDefault(Verdict.OK)
}
