/*
 * Takes an action name but keeps nothing, so filters carry no state.
 */
package android.content

class IntentFilter(action: String)
