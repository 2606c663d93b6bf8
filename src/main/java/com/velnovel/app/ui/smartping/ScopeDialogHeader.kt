package com.velnovel.app.ui.smartping

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.theme.Hammer

import kotlin.math.roundToInt

/**
 * Header item of the scope dialog's list: preset, limit and budget choices,
 * followed by the subscriptions label. Used with the list's LazyItemScope
 * as its receiver.
 */
class ScopeDialogHeader(
    private val limitState: MutableState<Int>,
    private val budgetState: MutableState<Int>,
    private val chosenState: MutableState<Set<String>>,
) {
    /**
     * Reads all three states, so changing any preset, limit, budget or chosen set recomposes this
     * header.
     */
    @OptIn(ExperimentalLayoutApi::class)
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

/**
 * Preset chips: each sets the limit and the budget together (limit 0 = every reachable server).
 * A chip shows as selected while both values match it.
 */
@Composable
fun ScopePresetChoices(limitState: MutableState<Int>, budgetState: MutableState<Int>) {
    listOf(
        Triple(R.string.scope_p_fast, R.string.scope_p_fast_d, 5 to 1),
        Triple(R.string.scope_p_normal, R.string.scope_p_normal_d, 10 to 2),
        Triple(R.string.scope_p_full, R.string.scope_p_full_d, 0 to 10),
    ).forEach { (name, desc, preset) ->
        FilterChip(
            selected = limitState.value to budgetState.value == preset,
            onClick = { limitState.value = preset.first; budgetState.value = preset.second },
            label = {
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text(stringResource(name))
                    Text(stringResource(desc), color = Hammer.colors.secondaryText, fontSize = 11.sp)
                }
            },
        )
    }
}

/** How many of the fastest reachable servers get the site check. */
@Composable
fun ScopeLimitChoices(limitState: MutableState<Int>) {
    var limit by limitState
    Text(stringResource(R.string.smartping_limit_desc), color = Hammer.colors.secondaryText, modifier = Modifier.fillMaxWidth())
    // 0 stands for no limit (the setting keeps 0-500 and the engine checks every reachable server
    // for 0) and is labelled as "all" rather than printed as a number.
    listOf(1, 5, 10, 50, 0).forEach { n ->
        FilterChip(
            selected = limit == n,
            onClick = { limit = n },
            label = {
                Text(if (n == 0) stringResource(R.string.scope_all) else n.toString())
            },
        )
    }
}

/** Time budget of the site-check phase, in minutes. */
@Composable
fun ScopeBudgetChoices(budgetState: MutableState<Int>) {
    var budget by budgetState
    Text(
        stringResource(
            R.string.smartping_budget_desc,
            if (budget == 0) stringResource(R.string.smartping_budget_off) else budget.toString(),
        ),
        color = Hammer.colors.secondaryText,
        modifier = Modifier.fillMaxWidth(),
    )
    // The setting's own range, 1 to 30, with 28 intermediate steps snaps the slider to whole
    // minutes, 1, 2, ... 30; rounding takes the float back to that minute.
    Slider(value = budget.toFloat(), onValueChange = { budget = it.roundToInt() }, valueRange = 1f..30f, steps = 28)
}
