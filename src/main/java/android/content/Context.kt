/*
 * Context serves directories from AppDirs, strings from Strings, and preferences as one properties
 * file per name, while receivers, activities and most services do nothing or return null.
 */
package android.content

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.velnovel.app.platform.AppDirs
import com.velnovel.app.platform.Strings
import java.io.File

open class Context {
    open val filesDir: File get() = AppDirs.files
    open val cacheDir: File get() = AppDirs.cache
    open val packageName: String get() = "org.velnovel.desktop"
    open val applicationContext: Context get() = this

    /**
     * mode is ignored; a name like settings becomes prefs/settings.properties, and
     * SharedPreferences.open caches the instance per absolute path.
     */
    fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        SharedPreferences.open(File(AppDirs.files, "prefs/$name.properties"))

    fun getString(id: Int): String = Strings.get(id)
    fun getString(id: Int, vararg args: Any): String = Strings.get(id, *args)
    /**
     * Always null; the receiver is never invoked.
     */
    fun registerReceiver(r: BroadcastReceiver?, f: IntentFilter): Intent? = null

    // Desktop has no activity or content host; these handles are inert.
    val contentResolver: ContentResolver get() = resolver
    fun startActivity(intent: Intent) {}
    val packageManager: PackageManager get() = pm
    /**
     * Only CONNECTIVITY_SERVICE yields an object, a new one per call; UI_MODE_SERVICE gives null.
     */
    fun getSystemService(name: String): Any? = when (name) {
        CONNECTIVITY_SERVICE -> ConnectivityManager()
        else -> null
    }

    companion object {
        const val MODE_PRIVATE = 0
        const val CONNECTIVITY_SERVICE = "connectivity"
        const val UI_MODE_SERVICE = "uimode"
        private val pm = PackageManager()
        private val resolver = ContentResolver()
    }
}
