/*
 * Shows the subscriptions settings page, whose list comes from the app repository's subscription
 * state and whose deletions go through a confirmation step. The page keeps one piece of local
 * state, the id of the subscription awaiting deletion. The list sets it, and the dialog reads it
 * to show that subscription's title and then either removes it through the repository or clears
 * the id.
 */
package com.velnovel.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.components.ConfirmDialog
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.connect.subscriptionTitle
import com.velnovel.app.ui.theme.Hammer

// The subscriptions screen draws its back-navigable page, a hint, the list of
// subscriptions and, when one is selected, a confirmation dialog for deleting it.
// ── 订阅排序 & 删除订阅 ──────────────────────────────────────────

@Composable
fun SubscriptionsScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    // Collecting as state recomposes the screen whenever the repository's list changes, so a
    // removed entry drops out of the list on its own.
    val subs by app.repo.subscriptions.collectAsState()
    // Null means no dialog is shown; the value survives recomposition.
    var deleteTarget by remember { mutableStateOf<String?>(null) }
    // Back simply pops this page off the navigation stack.
    SubScreen(stringResource(R.string.sub_reorder_title), onBack = { nav.pop() }) {
        Text(
            stringResource(R.string.sub_reorder_hint),
            color = Hammer.colors.secondaryText, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )
        Group {
            SubscriptionsList(app, subs, onDelete = { deleteTarget = it })
        }
    }
    // If the id no longer matches any subscription, the message is built with an empty title
    // instead of failing.
    deleteTarget?.let { id ->
        ConfirmDialog(
            stringResource(R.string.sub_delete_confirm_title),
            stringResource(
                R.string.sub_delete_confirm_msg,
                subs.firstOrNull { it.id == id }?.let { subscriptionTitle(it) } ?: "",
            ),
            confirmLabel = stringResource(R.string.alert_delete),
            destructive = true,
            onConfirm = { app.repo.removeSubscription(id) },
            onDismiss = { deleteTarget = null },
        )
    }
}
