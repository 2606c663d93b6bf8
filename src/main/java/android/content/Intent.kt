/*
 * Intent keeps only its action; addFlags returns the same intent unchanged and every extra lookup
 * returns the given default or null.
 */
package android.content

class Intent(val action: String? = null) {
    fun addFlags(flags: Int): Intent = this
    fun getIntExtra(name: String, def: Int): Int = def
    fun getBooleanExtra(name: String, def: Boolean): Boolean = def
    fun getStringExtra(name: String): String? = null
    companion object {
        const val FLAG_ACTIVITY_NEW_TASK = 0x10000000
        const val ACTION_BATTERY_CHANGED = "android.intent.action.BATTERY_CHANGED"
    }
}
