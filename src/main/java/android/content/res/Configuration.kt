/*
 * Holds the television UI mode type constant for comparison against UI mode values.
 */
package android.content.res

object Configuration {
    const val UI_MODE_TYPE_TELEVISION = 4
}
