/*
 * Preferences live in a concurrent map loaded once from a properties file whose values carry a
 * type prefix. Reads come straight from the map, while an editor buffers changes, applies them to
 * the map, writes the whole map back through a temporary file, then notifies listeners per key.
 */
package android.content

import android.content.SharedPreferences.Editor
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import java.io.File
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stores each preference as a typed "type:value" entry in a Properties file,
 * one file per preferences name.
 */
class FileSharedPreferences(private val file: File) : SharedPreferences {
    private val values = ConcurrentHashMap<String, Any>()
    private val listeners = CopyOnWriteArrayList<OnSharedPreferenceChangeListener>()

    init {
        if (file.exists()) {
            val p = Properties()
            // A read failure is swallowed, leaving only the entries loaded before it.
            runCatching { file.inputStream().use { p.load(it) } }
            for (k in p.stringPropertyNames()) {
                val raw = p.getProperty(k)
                val parts = raw.split(':', limit = 2)
                // Splits at the first colon only, so "s:a:b" gives the string a:b; text with no
                // colon is read whole as a string.
                val (type, v) = if (parts.size == 2) parts[0] to parts[1] else "s" to raw
                // Unparsable numbers fall back to zero, e.g. "i:abc" loads as 0; unknown prefixes
                // keep the text as a string, and an empty set value means an empty set.
                values[k] = when (type) {
                    "b" -> v.toBoolean()
                    "i" -> v.toIntOrNull() ?: 0
                    "l" -> v.toLongOrNull() ?: 0L
                    "f" -> v.toFloatOrNull() ?: 0f
                    "set" -> if (v.isEmpty()) emptySet() else v.split('\u0001').toSet()
                    else -> v
                }
            }
        }
    }

    /**
     * Writing to the .tmp file and then renaming leaves the old file as it was if store fails;
     * when the rename fails, the old file is deleted and the rename tried once more.
     */
    @Synchronized private fun save() {
        val p = Properties()
        for ((k, v) in values) p.setProperty(k, when (v) {
            is Boolean -> "b:$v"; is Int -> "i:$v"; is Long -> "l:$v"; is Float -> "f:$v"
            is Set<*> -> "set:" + v.joinToString("\u0001")
            else -> "s:$v"
        })
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.outputStream().use { p.store(it, null) }
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    /**
     * A null key reads as the empty string; a value stored under another type throws
     * ClassCastException instead of returning the default.
     */
    override fun getString(key: String?, defValue: String?): String? = values[key ?: ""]?.let { it as String } ?: defValue
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = values[key ?: ""]?.let { it as Boolean } ?: defValue
    override fun getInt(key: String?, defValue: Int): Int = values[key ?: ""]?.let { it as Int } ?: defValue
    override fun getLong(key: String?, defValue: Long): Long = values[key ?: ""]?.let { it as Long } ?: defValue
    override fun getFloat(key: String?, defValue: Float): Float = values[key ?: ""]?.let { it as Float } ?: defValue
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? = values[key ?: ""]?.let { it as Set<String> } ?: defValues
    override fun contains(key: String?): Boolean = values.containsKey(key ?: "")
    override fun getAll(): Map<String, *> = HashMap(values)

    override fun registerOnSharedPreferenceChangeListener(l: OnSharedPreferenceChangeListener) { listeners.add(l) }
    override fun unregisterOnSharedPreferenceChangeListener(l: OnSharedPreferenceChangeListener) { listeners.remove(l) }
    override fun edit(): Editor = FileEditor()

    private inner class FileEditor : Editor {
        private val puts = HashMap<String, Any?>()
        private var clear = false
        override fun putString(k: String?, v: String?) = apply { puts[k ?: ""] = v }
        override fun putBoolean(k: String?, v: Boolean) = apply { puts[k ?: ""] = v }
        override fun putInt(k: String?, v: Int) = apply { puts[k ?: ""] = v }
        override fun putLong(k: String?, v: Long) = apply { puts[k ?: ""] = v }
        override fun putFloat(k: String?, v: Float) = apply { puts[k ?: ""] = v }
        // The set is copied, so later changes to the caller's set do not alter the pending edit.
        override fun putStringSet(k: String?, v: Set<String>?) = apply { puts[k ?: ""] = v?.toSet() }
        override fun remove(k: String?) = apply { puts[k ?: ""] = null }
        override fun clear() = apply { clear = true }
        override fun commit(): Boolean { apply(); return true }
        override fun apply() {
            // clear runs before the puts, so clear().putInt(k, 1) leaves only k; keys dropped by
            // clear alone are not announced.
            if (clear) values.clear()
            for ((k, v) in puts) if (v == null) values.remove(k) else values[k] = v
            save()
            // Listeners run on the calling thread after the save, once per key in this editor,
            // even when the value did not change.
            for (k in puts.keys) listeners.forEach { it.onSharedPreferenceChanged(this@FileSharedPreferences, k) }
        }
    }
}
