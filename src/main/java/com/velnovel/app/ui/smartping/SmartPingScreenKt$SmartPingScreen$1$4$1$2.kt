/*
 * Shows the smart ping status card by collecting app.smartPing as state and deriving a status
 * line, a progress ring fraction and a layout from its fields. Each new emitted state recomposes
 * the card, so every value below is recomputed from the current snapshot. The ring and the text
 * block are local composable lambdas, so the same content can be stacked for large text or placed
 * side by side otherwise. Once a run has stopped and some server is accessible, a pill shows the
 * proxy mode, and tapping it calls app.selectAndTest with that mode.
 */
package com.velnovel.app.ui.smartping

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.Navigator
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.isLargeText

@Composable
private fun SmartPingScreen(nav: Navigator, app: HammerApp) {
    // The delegated st is read throughout the item, so status, frac and visibility all come from
    // one consistent state value per composition.
    val st by app.smartPing.collectAsState()

    LazyColumn {
        item {
            val large = isLargeText()

            // ── Progress / status text ──
            val status: String = when {
                // Branches are checked top to bottom, so phase 1 wins even if running is false.
                // For example, phase 2, not running, accessible empty and some row with a tcpMs
                // falls through to the none-accessible text.
                st.phase == 1 -> stringResource(
                    R.string.smartping_pinging_progress, st.done, st.total
                )
                st.phase == 2 && st.running -> stringResource(
                    R.string.smartping_progress, st.done, st.total, st.accessible.size
                )
                st.accessible.isNotEmpty() -> stringResource(
                    R.string.smartping_done, st.accessible.size
                )
                // Reached only when nothing is accessible; if no row has a tcpMs value at all, the
                // no-servers text is shown.
                st.rows.none { it.tcpMs != null } -> stringResource(
                    R.string.smartping_no_servers
                )
                else -> stringResource(R.string.smartping_none_accessible)
            }

            // ── Progress ring: phase 1 fills the first half, phase 2 the second ──
            val base = if (st.phase == 1) 0f else 0.5f
            // Phase 1 maps onto 0 to 0.5 and any other phase onto 0.5 to 1. For example, phase 2
            // with done 3 of total 6 gives 0.5 + 0.5 × 0.5 = 0.75. A total of 0 adds nothing, so
            // there is no division by zero. Once running is false, the ring is drawn full.
            val frac = if (st.running) {
                base + (if (st.total > 0) st.done.toFloat() / st.total else 0f) * 0.5f
            } else 1f
            val ring: @Composable () -> Unit = @Composable {
                CircularProgressIndicator(
                    progress = { frac },
                    strokeWidth = 4.dp,
                    modifier = Modifier.size(56.dp)
                )
            }

            // Takes a Modifier so the caller can pass fillMaxWidth in the stacked layout or a
            // RowScope weight in the row layout.
            val texts: @Composable (Modifier) -> Unit = @Composable { mod ->
                CompositionLocalProvider(LocalContentColor provides Hammer.colors.ink) {
                    Column(mod) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.smartping), style = Hammer.typography.h1)
                        }
                        Text(status, style = Hammer.typography.small, color = Hammer.colors.inkSoft)
                    }
                }
            }

            Column(
                Modifier
                    .padding(top = 14.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Hammer.radiusLarge))
                    .background(Hammer.colors.surface)
                    .padding(16.dp)
            ) {
                // With large text, the ring sits centred above the text so the text is not
                // squeezed beside it.
                if (large) {
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        ring()
                        Spacer(Modifier.height(10.dp))
                        texts(Modifier.fillMaxWidth())
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ring()
                        Spacer(Modifier.width(16.dp))
                        // weight(1f) gives the text all the width left after the 56dp ring and the
                        // 16dp spacer.
                        texts(Modifier.weight(1f))
                    }
                }

                // Matches the done-status case, but only after running ends, so the pill does not
                // appear mid-run.
                AnimatedVisibility(
                    visible = !st.running && st.accessible.isNotEmpty()
                ) {
                    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                        Text(
                            stringResource(R.string.smartping_active_mode),
                            style = Hammer.typography.h5,
                            color = Hammer.colors.inkSoft
                        )
                        Spacer(Modifier.height(8.dp))
                        // The click uses st.proxyMode as captured in this composition, which
                        // matches the mode name shown.
                        BadgePill(
                            text = modeName(st.proxyMode),
                            color = Hammer.colors.accent,
                            onClick = { app.selectAndTest(st.proxyMode) }
                        )
                    }
                }
            }
        }
    }
}
