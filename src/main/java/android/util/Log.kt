/*
 * Prints each e, w or i call as one "level/tag: message" line on standard error, such as "E/Net:
 * timeout", and returns the message's length.
 */
package android.util

/**
 * Desktop logcat: each line goes to standard error.
 */
object Log {
    fun e(tag: String, msg: String): Int = println("E", tag, msg)
    fun w(tag: String, msg: String): Int = println("W", tag, msg)
    fun i(tag: String, msg: String): Int = println("I", tag, msg)

    private fun println(level: String, tag: String, msg: String): Int {
        System.err.println("$level/$tag: $msg")
        return msg.length
    }
}
