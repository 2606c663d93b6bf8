/*
 * Answers package queries with fixed results: no system features, no installed applications and a
 * denied result for every permission check, while info, label and icon are built from the package
 * name alone.
 */
package android.content.pm

import android.graphics.drawable.Drawable

class PackageManager {
    fun hasSystemFeature(name: String): Boolean = false
    fun getInstalledApplications(flags: Int): List<ApplicationInfo> = emptyList()
    /**
     * Ignores the flags argument and returns fresh info whose flags are zero, so any test for
     * FLAG_SYSTEM on it fails.
     */
    fun getApplicationInfo(packageName: String, flags: Int): ApplicationInfo = ApplicationInfo(packageName)
    fun getApplicationLabel(info: ApplicationInfo): CharSequence = info.packageName
    fun getApplicationIcon(info: ApplicationInfo): Drawable = Drawable()
    fun checkPermission(perm: String, pkg: String): Int = PERMISSION_DENIED

    companion object {
        const val FEATURE_LEANBACK = "android.software.leanback"
        const val FEATURE_CAMERA_ANY = "android.hardware.camera.any"
        const val GET_META_DATA = 128
        const val PERMISSION_GRANTED = 0
        const val PERMISSION_DENIED = -1
    }
}
