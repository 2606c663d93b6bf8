/*
 * Network handle whose id is 1 for every instance.
 */
package android.net

class Network {
    val networkHandle: Long = 1L
}
