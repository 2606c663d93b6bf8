package com.velnovel.app.platform

import java.io.File
import java.util.UUID

object Platform {
    /** Install-scoped UUID, generated on first launch and persisted in app data (files/device_id). */
    fun installationId(): String {
        val f = File(AppDirs.files, "device_id")
        // Any read failure or blank file counts as absent, so a fresh id is generated.
        runCatching { f.readText().trim().takeIf { it.isNotEmpty() } }.getOrNull()?.let { return it }
        val id = UUID.randomUUID().toString()
        // Write failures are ignored; the id then lasts only for this process and changes next
        // launch.
        runCatching { f.writeText(id) }
        return id
    }

    /** System accessibility preference. Mac: Reduce Motion (com.apple.universalaccess reduceMotion). Windows: MinAnimate set to 0. */
    val reduceMotion: Boolean by lazy {
        when {
            AppDirs.isWindows -> runCatching {
                val p = ProcessBuilder("reg", "query", "HKCU\\Control Panel\\Desktop\\WindowMetrics", "/v", "MinAnimate").start()
                // Only an explicit "0" value means reduced motion; a missing key, other value or
                // failed reg call yields false.
                Regex("""MinAnimate\s+REG_SZ\s+0""").containsMatchIn(p.inputStream.bufferedReader().readText())
            }.getOrDefault(false)
            AppDirs.isMac -> runCatching {
                val p = ProcessBuilder("/usr/bin/defaults", "read", "com.apple.universalaccess", "reduceMotion").start()
                // Evaluated once per process, so toggling the setting needs a restart to take
                // effect.
                p.inputStream.bufferedReader().readText().trim() == "1"
            }.getOrDefault(false)
            else -> false
        }
    }
}
