/*
 * Wraps another SharedPreferences so that typed reads survive a stored value of the wrong type.
 * Writes, getAll and listener registration pass straight to the wrapped instance.
 */
package com.velnovel.app.core.settings

import android.content.SharedPreferences

/** Every getter tolerates a value stored under a different type than the getter
 *  expects: on type mismatch it serves the caller's default instead of throwing. */
internal class SafePrefs(private val delegate: SharedPreferences) : SharedPreferences {
    /**
     * Only ClassCastException is caught, so any other failure from the delegate still propagates.
     * Example: a key holding Int 5, read with getString(key, "x"), returns "x".
     */
    override fun getString(key: String?, defValue: String?): String? =
        try { delegate.getString(key, defValue) } catch (e: ClassCastException) { defValue }
    override fun getInt(key: String?, defValue: Int): Int =
        try { delegate.getInt(key, defValue) } catch (e: ClassCastException) { defValue }
    override fun getLong(key: String?, defValue: Long): Long =
        try { delegate.getLong(key, defValue) } catch (e: ClassCastException) { defValue }
    override fun getFloat(key: String?, defValue: Float): Float =
        try { delegate.getFloat(key, defValue) } catch (e: ClassCastException) { defValue }
    override fun getBoolean(key: String?, defValue: Boolean): Boolean =
        try { delegate.getBoolean(key, defValue) } catch (e: ClassCastException) { defValue }
    override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? =
        try { delegate.getStringSet(key, defValues) } catch (e: ClassCastException) { defValues }

    override fun contains(key: String?) = delegate.contains(key)
    /**
     * Returns the delegate's own editor, so writes are not type-checked. Putting a String over an
     * Int replaces the Int, and later getInt calls fall back to their default.
     */
    override fun edit() = delegate.edit()
    /**
     * Gives raw values of every stored type, unaffected by the type guards above.
     */
    override fun getAll(): Map<String, *> = delegate.getAll()
    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        delegate.registerOnSharedPreferenceChangeListener(l)
    }
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        delegate.unregisterOnSharedPreferenceChangeListener(l)
    }
}
