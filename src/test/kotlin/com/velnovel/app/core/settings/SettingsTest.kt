package com.velnovel.app.core.settings

import android.content.Context
import android.content.FileSharedPreferences
import com.velnovel.app.platform.AppDirs
import java.io.File
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class SettingsTest {
    @Test
    fun valuesSurviveAReloadFromThePrefsFile() {
        val s = Settings(Context())
        s.enableIPv6 = true
        s.connectionTimeout = 17
        s.preferredDNS = listOf("9.9.9.9", "1.0.0.1")

        // A fresh reader of the same file, as the next start of the program sees it.
        val again = Settings(FileSharedPreferences(File(AppDirs.files, "prefs/hammer_settings.properties")))
        assertEquals(true, again.enableIPv6)
        assertEquals(17, again.connectionTimeout)
        assertEquals(listOf("9.9.9.9", "1.0.0.1"), again.preferredDNS)
    }
}
