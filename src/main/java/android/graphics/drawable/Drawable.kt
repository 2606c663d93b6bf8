/*
 * Empty open drawable type that PackageManager returns as every application icon.
 */
package android.graphics.drawable

open class Drawable
