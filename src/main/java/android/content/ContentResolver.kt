/*
 * An empty resolver type; Context hands out one shared instance of it.
 */
package android.content

class ContentResolver
