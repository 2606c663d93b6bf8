package android.provider

import android.content.ContentResolver
import com.velnovel.app.platform.Platform

object Settings {
    /**
     * The device id is the app's install-scoped id; no other secure setting exists here.
     */
    object Secure {
        const val ANDROID_ID = "android_id"
        fun getString(resolver: ContentResolver, name: String): String? =
            if (name == ANDROID_ID) Platform.installationId() else null
    }
}
