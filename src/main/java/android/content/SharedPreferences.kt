/*
 * Declares the preferences contract: typed getters with defaults, change listeners, and a
 * chainable Editor whose apply or commit publishes a batch of changes. The companion's open keeps
 * one instance per absolute file path, creating a FileSharedPreferences on first request.
 */
package android.content

import java.io.File
import java.util.concurrent.ConcurrentHashMap

interface SharedPreferences {
    /**
     * As a fun interface, a lambda can serve as the listener.
     */
    fun interface OnSharedPreferenceChangeListener {
        fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?)
    }
    interface Editor {
        fun putString(k: String?, v: String?): Editor
        fun putBoolean(k: String?, v: Boolean): Editor
        fun putInt(k: String?, v: Int): Editor
        fun putLong(k: String?, v: Long): Editor
        fun putFloat(k: String?, v: Float): Editor
        fun putStringSet(k: String?, v: Set<String>?): Editor
        fun remove(k: String?): Editor
        fun clear(): Editor
        fun commit(): Boolean
        fun apply()
    }

    fun getString(key: String?, defValue: String?): String?
    fun getBoolean(key: String?, defValue: Boolean): Boolean
    fun getInt(key: String?, defValue: Int): Int
    fun getLong(key: String?, defValue: Long): Long
    fun getFloat(key: String?, defValue: Float): Float
    fun getStringSet(key: String?, defValues: Set<String>?): Set<String>?
    fun contains(key: String?): Boolean
    fun getAll(): Map<String, *>
    fun registerOnSharedPreferenceChangeListener(l: OnSharedPreferenceChangeListener)
    fun unregisterOnSharedPreferenceChangeListener(l: OnSharedPreferenceChangeListener)
    fun edit(): Editor

    companion object {
        private val open = ConcurrentHashMap<String, SharedPreferences>()
        /**
         * Keyed by absolutePath, not a canonical path, so one file reached by two different paths
         * gets two instances with separate maps.
         */
        fun open(file: File): SharedPreferences =
            open.getOrPut(file.absolutePath) { FileSharedPreferences(file) }
    }
}
