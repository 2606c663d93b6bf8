/*
 * Pairs a package name with a mutable flags bitmask that starts at zero.
 */
package android.content.pm

class ApplicationInfo(@JvmField val packageName: String) {
    @JvmField var flags: Int = 0
    companion object {
        const val FLAG_SYSTEM = 1
        const val FLAG_UPDATED_SYSTEM_APP = 128
    }
}
