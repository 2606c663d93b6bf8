/*
 * Builds the subscription rows as a composable lambda meant to run inside a Column, reading
 * subsState.value each time it composes so the rows follow the current list. Each row's index from
 * forEachIndexed is both its shown position and the argument passed to app.repo.moveSubscription
 * for reordering. Deletion only writes the subscription's id into deleteState, which the caller
 * owns and reacts to.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.theme.Hammer

/**
 * Content of the subscriptions group in [SubscriptionsScreen]:
 * one row per subscription (name / server count / up / down / delete).
 */
internal fun subscriptionsContent(
    subsState: State<List<Subscription>>,
    app: HammerApp,
    deleteState: MutableState<String?>,
): @Composable ColumnScope.() -> Unit = {
    subsState.value
        .forEachIndexed { i: Int, sub: Subscription ->
            if (i > 0) RowDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all width left after the three buttons, so the
                // buttons stay at the row's end.
                Column(modifier = Modifier.weight(1f).padding(vertical = 10.dp)) {
                    // A long name is cut to one line with an ellipsis rather than wrapping and
                    // growing the row.
                    Text(
                        text = sub.name,
                        color = Hammer.colors.primaryText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The server count is passed as the format argument of the sub_servers__d
                    // string resource.
                    Text(
                        text = stringResource(R.string.sub_servers__d, sub.serverCount),
                        color = Hammer.colors.secondaryText,
                        fontSize = 12.sp
                    )
                }
                // Swaps with the row above, e.g. row 2 calls moveSubscription(2, 1); row 0 is
                // disabled because its target would be -1.
                IconButton(
                    onClick = { app.repo.moveSubscription(i, i - 1) },
                    enabled = i > 0
                ) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = stringResource(R.string.a11y_move_up))
                }
                // With three subscriptions lastIndex is 2, so row 2 is disabled and rows 0 and 1
                // move to i + 1.
                IconButton(
                    onClick = { app.repo.moveSubscription(i, i + 1) },
                    enabled = i < subsState.value.lastIndex
                ) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = stringResource(R.string.a11y_move_down))
                }
                // Only marks the subscription for deletion; the screen asks for confirmation.
                IconButton(
                    onClick = { deleteState.value = sub.id }
                ) {
                    // The content description gives screen readers a label for this icon-only
                    // button.
                    Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.alert_delete))
                }
            }
        }
}
