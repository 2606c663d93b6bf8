/*
 * Maps SubState values to Android string resource ids for display; any unlisted state, including
 * null and "active", falls back to the generic message.
 */
package com.velnovel.app.core.sub

import androidx.annotation.StringRes
import com.velnovel.app.R

object SubStateText {
    @StringRes
    fun reason(state: String?): Int = when (state) {
        "expired" -> R.string.sub_state_expired
        "limited" -> R.string.sub_state_limited
        "disabled" -> R.string.sub_state_disabled
        "device_limit" -> R.string.sub_state_device_limit
        "hwid_required" -> R.string.sub_state_hwid_required
        "no_hosts" -> R.string.sub_state_no_hosts
        else -> R.string.sub_state_generic
    }

    @StringRes
    fun hwid(n: SubState.HwidNotice): Int = when (n) {
        SubState.HwidNotice.MAX_DEVICES -> R.string.sub_hwid_max_devices
        SubState.HwidNotice.NOT_SUPPORTED -> R.string.sub_hwid_not_supported
    }
}
