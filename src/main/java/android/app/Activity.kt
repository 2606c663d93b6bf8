/*
 * Activity is an empty subclass, so all its behaviour comes from Context.
 */
package android.app

import android.content.Context

open class Activity : Context()
