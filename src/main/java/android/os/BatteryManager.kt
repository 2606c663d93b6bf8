package android.os

/**
 * Only the battery intent extras and status values are defined here. The desktop sends no
 * battery broadcast, so readers get their defaults.
 */
object BatteryManager {
    const val EXTRA_PRESENT = "present"
    const val EXTRA_LEVEL = "level"
    const val EXTRA_SCALE = "scale"
    const val EXTRA_STATUS = "status"
    const val BATTERY_STATUS_CHARGING = 2
    const val BATTERY_STATUS_FULL = 5
}
