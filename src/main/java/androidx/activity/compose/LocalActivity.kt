package androidx.activity.compose

import android.app.Activity
import androidx.compose.runtime.staticCompositionLocalOf

/** The desktop window is no Activity, so this reads null unless something provides one. */
val LocalActivity = staticCompositionLocalOf<Activity?> { null }
