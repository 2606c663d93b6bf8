/*
 * Draws one subscription row of the scope dialog's list, a checkbox beside a name of up to three
 * lines. Tapping anywhere on the row adds or drops the item's id in the shared chosen set through
 * a ScopeChoiceToggle.
 */
package com.velnovel.app.ui.smartping

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class ScopeListItem(
    private val items: List<Any?>,
    private val chosenState: MutableState<Set<String>>,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Items must be (id, name) pairs of strings, because this cast is unchecked.
        val (id, name) = items[index] as Pair<String, String>
        // Keyed on id, so the same toggle is kept across recompositions and rebuilt only when the
        // row shows another item.
        val onChange = remember(id) { ScopeChoiceToggle(id, chosenState) }
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(
                    value = chosenState.value.contains(id),
                    role = Role.Checkbox,
                    onValueChange = onChange,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null onCheckedChange the box only shows the state, so the row's toggleable is
            // the single click target.
            Checkbox(
                checked = chosenState.value.contains(id),
                onCheckedChange = null,
            )
            Text(
                name,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
    }
}
