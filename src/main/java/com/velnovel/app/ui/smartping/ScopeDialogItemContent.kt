package com.velnovel.app.ui.smartping

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.theme.Hammer

/**
 * Header item of the scope dialog's list: preset, limit and budget choices,
 * followed by the subscriptions label. Used with the list's LazyItemScope
 * as its receiver.
 */
class ScopeDialogItemContent(
    private val limitState: MutableState<Int>,
    private val budgetState: MutableState<Int>,
    private val chosenState: MutableState<Set<String>>,
) {
    /**
     * Reads all three states, so changing any preset, limit, budget or chosen set recomposes this
     * header.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            stringResource(R.string.scope_preset),
            color = Hammer.colors.secondaryText,
            fontSize = 12.sp,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Presets write both limit and budget, so a preset choice replaces whatever the two
            // rows below hold.
            ScopePresetChoices(limitState = limitState, budgetState = budgetState)
        }

        Text(
            stringResource(R.string.scope_limit),
            color = Hammer.colors.secondaryText,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // This row writes only the limit; the budget row keeps its own value.
            ScopeLimitChoices(limitState = limitState)
        }

        Text(
            stringResource(R.string.scope_budget),
            color = Hammer.colors.secondaryText,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ScopeBudgetChoices(budgetState = budgetState)
        }

        Text(
            stringResource(R.string.scope_subs),
            color = Hammer.colors.secondaryText,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
        // Placeholder shows only while nothing is chosen; the first checked subscription removes
        // it on the next recomposition.
        if (chosenState.value.isEmpty()) {
            Text(
                stringResource(R.string.scope_none),
                color = Hammer.colors.secondaryText,
                fontSize = 12.sp,
            )
        }
    }
}
