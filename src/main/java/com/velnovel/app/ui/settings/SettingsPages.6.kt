/*
 * Shows the app's log as a scrollable monospace list with search, an errors-only toggle and
 * refresh, share and clear actions. The raw text comes from app.readLogs on the IO dispatcher and
 * is keyed on a reload counter, which the refresh and clear buttons bump to force a fresh read.
 * Lines are filtered in memory and capped to the newest 3000, and the list jumps to the last entry
 * whenever the count changes. Sharing sends the whole loaded text through LogRedactor before it
 * reaches the platform.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.core.log.HLog
import com.velnovel.app.core.log.LogRedactor
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.components.HammerTopBar
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Log viewer with a text filter, an errors-only toggle, reload, share and clear actions.
@Composable
fun LogsScreen() {
    val app = rememberApp(); val nav = LocalNav.current; val platform = LocalPlatform.current
    val filter = remember { mutableStateOf("") }
    val errorsOnly = remember { mutableStateOf(false) }
    // Bumping this counter is the only thing that makes produceState restart and re-read the log,
    // since it is the effect's key.
    val reload = remember { mutableStateOf(0) }
    // Read off the main thread; re-read whenever the reload counter changes.
    val text by produceState("", reload.value) { value = withContext(Dispatchers.IO) { app.readLogs() } }
    // Errors-only keeps lines containing "ERROR" or "WARN" (case-sensitive), a blank search
    // matches everything, and takeLast keeps the newest lines; for example, 5000 matches leave
    // indices 2000 to 4999.
    val lines = remember(text, filter.value, errorsOnly.value) {
        text.lines().filter { line ->
            (!errorsOnly.value || line.contains("ERROR") || line.contains("WARN")) &&
                (filter.value.isBlank() || line.contains(filter.value, ignoreCase = true))
        }.takeLast(3000)
    }
    // Pin the viewport to the newest line.
    val listState = rememberLazyListState()
    // Keyed on the line count, so a reload that returns the same number of lines does not scroll
    // again; the empty check avoids scrolling to index -1.
    LaunchedEffect(lines.size) { if (lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex) }
    Column(Modifier.fillMaxSize().background(Hammer.colors.background)) {
        HammerTopBar(stringResource(R.string.settings_logs), { nav.pop() }) {
            IconButton({ reload.value++ }) { Icon(IconRefresh, null, tint = Hammer.colors.onBackground) }
            // Shares the full loaded text, not the filtered lines, and redacts it first.
            IconButton({ platform.shareFile("hammer-logs.txt", LogRedactor.redact(text)) }) { Icon(IconShare, null, tint = Hammer.colors.onBackground) }
            // Bumps the counter after clearing so the screen re-reads the log instead of keeping
            // the old text.
            IconButton({ HLog.clear(app); reload.value++ }) { Icon(IconDelete, null, tint = Hammer.colors.onBackground) }
        }
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(filter.value, { filter.value = it }, Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.logs_search)) },
                leadingIcon = { Icon(IconSearch, null) },
                singleLine = true)
            FilterChip(errorsOnly.value, { errorsOnly.value = !errorsOnly.value },
                label = { Text(stringResource(R.string.log_only_errors)) }, modifier = Modifier.padding(start = 6.dp))
        }
        // Lets the user select and copy log lines.
        SelectionContainer {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp), state = listState) {
                // softWrap is off so each log line stays on one row and long lines run past the
                // edge instead of wrapping.
                items(lines) { line ->
                    Text(line, fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = Hammer.colors.onSurface, softWrap = false)
                }
            }
        }
    }
}
