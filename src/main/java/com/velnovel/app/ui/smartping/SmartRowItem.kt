package com.velnovel.app.ui.smartping

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velnovel.app.HammerApp
import com.velnovel.app.core.SmartRow
import com.velnovel.app.ui.Navigator

// Lazy list item content: one result row whose click action is remembered per app, row and navigator.
class SmartRowItem(
    private val items: List<Any?>,
    private val app: HammerApp,
    private val nav: Navigator,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry at index is not a SmartRow, and a null
        // entry fails too, since the target type is non-null.
        val row = items[index] as SmartRow
        // Keyed on app, row and nav, so the same action is reused across recompositions and
        // rebuilt only when one of the three changes.
        val action = remember(app, row, nav) { SmartRowAction(app, row, nav) }
        ResultRow(row, action)
    }
}
