package com.velnovel.app.platform

import java.io.File

/** App data directories, created on first use. */
object AppDirs {
    private val os = System.getProperty("os.name").lowercase()
    val isMac = os.contains("mac")
    /**
     * Substring checks on the lowercased os.name; "darwin" also contains "win", so both flags
     * would be true there and Windows branches elsewhere take priority.
     */
    val isWindows = os.contains("win")

    /** App data root: -Dhammer.data / HAMMER_DATA_DIR if set, else %APPDATA%/VelnoVel (home dir if unset), Application Support on Mac. */
    val root: File by lazy {
        val override = System.getProperty("hammer.data") ?: System.getenv("HAMMER_DATA_DIR")
        // An override wins outright and is used verbatim, relative paths resolving against the
        // working directory.
        if (override != null) return@lazy File(override).apply { mkdirs() }
        val home = System.getProperty("user.home")
        val dir = when {
            isMac -> File(home, "Library/Application Support/VelnoVel")
            else -> File(System.getenv("APPDATA") ?: home, "VelnoVel")
        }
        dir.apply { mkdirs() }
    }

    val files: File by lazy { File(root, "files").apply { mkdirs() } }
    val cache: File by lazy { File(root, "cache").apply { mkdirs() } }

    /**
     * Root of the installed app, derived from the JVM launcher command: the launcher's directory,
     * or the directory above runtime/ when the launcher sits in runtime/bin/.
     * Override with -Dhammer.home for odd layouts.
     */
    val installDir: File? by lazy {
        System.getProperty("hammer.home")?.let { return@lazy File(it) }
        // Null when the OS does not report the launcher path; callers then fall back to dev paths.
        val cmd = ProcessHandle.current().info().command().orElse(null) ?: return@lazy null
        var dir = File(cmd).parentFile
        // .../runtime/bin → step up past runtime/ to the app root.
        if (dir?.name.equals("bin", true) && dir?.parentFile?.name.equals("runtime", true)) dir = dir?.parentFile?.parentFile
        dir
    }
}
