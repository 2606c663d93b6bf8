/*
 * Draws a tappable server-list section header and flips its collapsed state. PlainHeader shows the
 * uppercased title, item count and a Chevron, and passes its key to toggleCollapsed, which adds or
 * removes that key in settings.collapsedSections. Keys starting with "s:" toggle only when their
 * subscription allows collapsing.
 */
package com.velnovel.app.ui.connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.theme.Hammer

@Composable
private fun PlainHeader(title: String, count: Int, collapsed: Boolean, key: String) {
    val app = rememberApp()
    // Paired with the Button role, this lets screen readers announce whether the section is
    // collapsed or expanded.
    val a11y = stringResource(if (collapsed) R.string.a11y_collapsed else R.string.a11y_expanded)
    // Keyed on app and key, so the same click lambda is reused across recompositions.
    val click = remember(app, key) { { app.toggleCollapsed(key) } }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = click)
            .semantics { stateDescription = a11y }
            .heightIn(min = 48.dp)
            .padding(start = 24.dp, end = 20.dp, top = 18.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title.uppercase(), Modifier.weight(1f), color = Hammer.colors.secondaryText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(count.toString(), color = Hammer.colors.secondaryText, fontSize = 12.sp)
        Chevron(collapsed)
    }
}

@Composable
private fun Chevron(collapsed: Boolean) {
    // Animates the turn between 0 and -90 degrees instead of jumping.
    val angle by androidx.compose.animation.core.animateFloatAsState(if (collapsed) -90f else 0f, label = "chev")
    Icon(Icons.Filled.ExpandMore, null, Modifier.rotate(angle), tint = Hammer.colors.secondaryText)
}

// Subscription sections that are not collapsible keep their state.
private fun HammerApp.toggleCollapsed(key: String) {
    // For "s:abc" the id "abc" is looked up; an unknown id gives null and falls through to an
    // ordinary toggle.
    if (key.startsWith("s:")) {
        val sub = repo.subscription(key.removePrefix("s:"))
        if (sub != null && !sub.collapsible) return
    }
    // Builds a new set and assigns it back, e.g. {"a"} with key "a" becomes {}, with "b" becomes
    // {"a","b"}.
    val cur = settings.collapsedSections
    settings.collapsedSections = if (key in cur) cur - key else cur + key
}
