/*
 * Shows a tinted card only while the app's sortOffer state is non-null, and hides it again
 * whenever that state returns to null. The accept button calls acceptSortOffer and then shows a
 * toast with the done text. The later button only calls dismissSortOffer. Both buttons are built
 * as composable lambdas that take a Modifier, so the same styling can be laid out stacked or side
 * by side depending on the large-text setting.
 */
package com.velnovel.app.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.isLargeText

// Banner offering to sort the server list, with accept and later buttons.
@Composable
fun SortOfferBanner() {
    val app = rememberApp()
    val platform = LocalPlatform.current
    // collectAsState recomposes this function on every new value of sortOffer, which is what lets
    // the early return below hide the banner.
    val offer by app.sortOffer.collectAsState()
    // Nothing to show while no offer is pending.
    if (offer == null) return
    val large = isLargeText()
    // The done text is resolved once during composition, so the click callback only captures a
    // ready string.
    val doneText = stringResource(R.string.sort_offer_done)
    val shape = RoundedCornerShape(Hammer.radiusLarge)
    // Modifier order matters here. heightIn sets a minimum height of 56dp with large text and 48dp
    // otherwise. clip comes before background and clickable so the fill and the touch feedback
    // follow the rounded shape. wrapContentHeight centres the text within that minimum height.
    val accept: @Composable (Modifier) -> Unit = { m ->
        Text(
            stringResource(R.string.sort_offer_action),
            modifier = m
                .heightIn(min = if (large) 56.dp else 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(brand)
                .clickable(role = Role.Button) { app.acceptSortOffer(); platform.toast(doneText) }
                .wrapContentHeight(Alignment.CenterVertically)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
    // Same sizing and order as the accept button, but outlined with the theme border colour
    // instead of a brand fill, and it shows no toast.
    val later: @Composable (Modifier) -> Unit = { m ->
        Text(
            stringResource(R.string.sort_offer_later),
            modifier = m
                .heightIn(min = if (large) 56.dp else 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, Hammer.colors.border, RoundedCornerShape(12.dp))
                .clickable(role = Role.Button) { app.dismissSortOffer() }
                .wrapContentHeight(Alignment.CenterVertically)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Hammer.colors.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }

    // The first padding is the outer margin and the last is the inner 16dp. The background alpha
    // is 0.16 on a dark theme and 0.10 on a light one, behind a 0.45-alpha brand border.
    Column(
        Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(brand.copy(alpha = if (Hammer.colors.isDark) 0.16f else 0.10f))
            .border(1.dp, brand.copy(alpha = 0.45f), shape)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The icon is decorative, so with a null description screen readers announce only the
            // message.
            Icon(Icons.Rounded.SwapVert, contentDescription = null,
                Modifier.padding(top = 1.dp).size(24.dp), tint = brand)
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(R.string.sort_offer_msg),
                modifier = Modifier.weight(1f),
                color = Hammer.colors.primaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
        // With large text the two buttons stack, and each one takes the full width.
        if (large) {
            Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                accept(Modifier.fillMaxWidth()); later(Modifier.fillMaxWidth())
            }
        } else {
            // Both weights are 1f, so the row splits its width equally after the 8dp gap; for
            // example, 300dp gives 146dp to each button.
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                accept(Modifier.weight(1f)); later(Modifier.weight(1f))
            }
        }
    }
}
