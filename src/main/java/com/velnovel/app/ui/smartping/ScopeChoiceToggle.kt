package com.velnovel.app.ui.smartping

import androidx.compose.runtime.MutableState

/**
 * One checkbox's toggle: adds or drops [id] from the chosen set.
 */
class ScopeChoiceToggle(
    private val id: String,
    private val chosenState: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    /**
     * Set plus and minus build a new set, so assigning it changes the state value and triggers
     * recomposition; adding a present id or dropping an absent one leaves the contents unchanged.
     */
    override fun invoke(on: Boolean) {
        chosenState.value =
            if (on) chosenState.value + id else chosenState.value - id
    }
}
