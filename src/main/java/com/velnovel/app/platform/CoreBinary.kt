package com.velnovel.app.platform

import java.io.File

/** Locates the bundled hammer-core binary + scripts (Windows + Mac). */
object CoreBinary {
    /**
     * Where to run the core from:
     *  - Windows: -Dhammer.core, else <installDir>/core/hammer-core.exe, else the dev build.
     *  - Elsewhere: copy the bundled resource into <root>/bin and run that copy; otherwise
     *    -Dhammer.core, else the dev build.
     */
    val path: String by lazy {
        if (AppDirs.isWindows) {
            System.getProperty("hammer.core")?.let { return@lazy it }   // dev override
            // A missing exe under installDir is not fatal; resolution falls through to the dev
            // build path.
            AppDirs.installDir?.let {                                    // installed: <installDir>/core/hammer-core.exe
                val exe = File(it, "core/hammer-core.exe")
                if (exe.exists()) return@lazy exe.absolutePath
            }
            // Relative to the working directory, so this only resolves when launched from the app
            // module beside core-go.
            return@lazy File(System.getProperty("user.dir"), "../core-go/build/windows/hammer-core-amd64.exe").canonicalPath
        }

        val bundled = System.getProperty("compose.application.resources.dir")?.let { File(it, "hammer-core") }
        if (bundled != null && bundled.exists()) {
            val dest = File(AppDirs.root, "bin/hammer-core")
            // Re-copy when missing, the wrong size, or the bundle is newer than our copy.
            val fresh = dest.exists() && dest.length() == bundled.length() && dest.lastModified() >= bundled.lastModified()
            if (!fresh) {
                dest.parentFile.mkdirs()
                bundled.copyTo(dest, overwrite = true)
            }
            // Reapplied on every start because a prior copy may have lost its permission bits;
            // false means not owner-only.
            dest.setExecutable(true, false)                 // executable for everyone
            return@lazy dest.absolutePath                   // run the copy, not the bundled resource
        }

        // Here the -Dhammer.core override only applies when no bundled binary exists, unlike on
        // Windows.
        System.getProperty("hammer.core")?.let { return@lazy it }
        File(System.getProperty("user.dir"), "../core-go/build/hammer-core").canonicalPath
    }

    /** Bundled script by name: Compose resources first, then the dev core-go/install/ dir. */
    fun script(name: String): File {
        System.getProperty("compose.application.resources.dir")?.let { File(it, name).let { f -> if (f.exists()) return f } }
        return File(System.getProperty("user.dir"), "../core-go/install/$name").canonicalFile
    }

}
