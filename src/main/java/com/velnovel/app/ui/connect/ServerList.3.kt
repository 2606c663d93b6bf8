/*
 * Builds the header row above the server list, with its title and count, a live ping counter or a
 * ping button, and buttons that open the sort and grouping dialogs. Two local flags, one per
 * dialog, are set by the toolbar buttons and cleared on dismiss. Each dialog turns the picked row
 * position into a setting value by indexing a parallel list. The picked value is then passed on to
 * the selection handlers.
 */
package com.velnovel.app.ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.ping.PingProgress
import com.velnovel.app.core.settings.SortOrder
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.components.Option
import com.velnovel.app.ui.components.OptionDialog
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand

// Toolbar of the server list: title, count, ping progress, action buttons and the
// sort and group option dialogs.
@Composable
fun ServerListToolbar(count: Int, progress: PingProgress?) {
    val app: HammerApp = rememberApp()
    // These flags live only in this composition's remembered state, so an open dialog closes if
    // the composable leaves the tree or the state is recreated.
    var sortDialogShown by remember { mutableStateOf(false) }
    var groupDialogShown by remember { mutableStateOf(false) }
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .padding(top = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.servers_title),
                color = Hammer.colors.primaryText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weight of 1 makes the count take up all spare width, which pushes the progress
            // text and the buttons to the right edge.
            Text(
                "  $count",
                modifier = Modifier.weight(1f),
                color = Hammer.colors.secondaryText,
                fontSize = 14.sp,
            )
            // A non-null progress replaces the ping button with the done/total counter and a
            // spinner, so a new ping cannot be started from here while one is shown.
            if (progress != null) {
                Text(
                    "${progress.done}/${progress.total}",
                    color = Hammer.colors.secondaryText,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.width(6.dp))
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = brand,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
            } else {
                // The lambda reads repo.visible.value when it is clicked, not when it is composed,
                // so it pings whatever list is visible at tap time. It is rebuilt only when app
                // changes.
                val ping = remember(app) {
                    {
                        app.userPing(
                            app.repo.visible.value,
                        )
                    }
                }
                IconButton(onClick = ping) { pingIcon() }
            }
            // A remember with no keys is enough here because the lambda writes through the
            // delegated state, not through a captured copy of the value.
            val openSort = remember { { sortDialogShown = true } }
            IconButton(onClick = openSort) { sortIcon() }
            val openGroup = remember { { groupDialogShown = true } }
            IconButton(onClick = openGroup, modifier = Modifier.size(40.dp)) { groupIcon() }
            AddMenuButton()
        }
        // The total > 0 check keeps the division below from running with a zero divisor. For
        // example, done 3 and total 12 give a bar that is one quarter full.
        if (progress != null && progress.total > 0) {
            // The bar gets the fraction as a lambda, so it reads the value when the bar draws. The
            // lambda is rebuilt only when a new progress object arrives.
            val fraction = remember(progress) { { progress.done.toFloat() / progress.total } }
            LinearProgressIndicator(
                progress = fraction,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = brand,
                trackColor = Hammer.colors.surface,
            )
        }
    }
    if (sortDialogShown) {
        // Option i stands for orders[i], so the four labels must follow the declaration order of
        // SortOrder.entries.
        val orders = SortOrder.entries
        val sortOptions = listOf(
            Option(stringResource(R.string.sort_name)),
            Option(stringResource(R.string.sort_ping)),
            Option(stringResource(R.string.sort_country)),
            Option(stringResource(R.string.sort_without)),
        )
        // indexOf gives -1 when the stored order is not in entries.
        val sortSelected = orders.indexOf(app.settings.sortOrder)
        val selectSort = remember(app, orders) { { index: Int -> sortOrderSelected(app, orders, index) } }
        val dismissSort = remember { { sortDialogShown = false } }
        OptionDialog(
            title = stringResource(R.string.sort_title),
            options = sortOptions,
            selected = sortSelected,
            onSelect = selectSort,
            onDismiss = dismissSort,
        )
    }
    if (groupDialogShown) {
        // The labels below line up by position with these strings, which are compared with
        // settings.groupMode.
        val modes = listOf("subscription", "country", "flat")
        val groupOptions = listOf(
            Option(stringResource(R.string.group_subscription)),
            Option(stringResource(R.string.group_country)),
            Option(stringResource(R.string.group_flat)),
        )
        // coerceAtLeast(0) turns a missing mode into position 0, so an unknown stored mode shows
        // "subscription" as selected.
        val groupSelected = modes.indexOf(app.settings.groupMode).coerceAtLeast(0)
        val selectGroup = remember(app) { { index: Int -> groupModeSelected(app, modes, index) } }
        val dismissGroup = remember { { groupDialogShown = false } }
        OptionDialog(
            title = stringResource(R.string.settings_group_mode),
            options = groupOptions,
            selected = groupSelected,
            description = stringResource(R.string.desc_group_mode),
            onSelect = selectGroup,
            onDismiss = dismissGroup,
        )
    }
}
