/*
 * An open, empty receiver type that Context.registerReceiver accepts and never uses.
 */
package android.content

open class BroadcastReceiver
