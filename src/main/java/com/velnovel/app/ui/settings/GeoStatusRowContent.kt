/*
 * Renders one geo file's settings entry: a tappable row naming the source host, then a block of
 * secondary status lines built only from the status object, one line per available fact. Tapping
 * the row stores the given kind in the shared editing state.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnovel.app.R
import com.velnovel.app.core.geo.GeoAssets
import com.velnovel.app.core.geo.GeoRules
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.Hammer

import java.net.URL
import java.text.DateFormat
import java.util.Date

/** Source row of one geo file plus its status text: last update, used codes, skipped entries, error. */
@Composable
internal fun ColumnScope.GeoStatusRowContent(
    status: GeoAssets.Status,
    kind: GeoRules.Kind,
    editing: MutableState<GeoRules.Kind?>,
) {
    // Falls back to the raw URL when it can't be parsed
    val host = runCatching { URL(status.url).host }.getOrDefault(status.url)
    // The title is the parsed host. The subtitle shows the full URL only when the source is
    // custom, and otherwise a default label.
    NavRow(
        host,
        if (status.custom) status.url else stringResource(R.string.geo_default),
        icon = Icons.Filled.Link,
        iconTint = brand,
        onClick = { editing.value = kind },
    )
    RowDivider()
    // listOfNotNull drops the codes line or the skipped line when its map is empty, and drops the
    // error line when there is none. The first line is always present: either the update info or
    // the not-downloaded text. Map entries are sorted by key and lowercased, so {RU=3, CN=1}
    // becomes "cn (1), ru (3)".
    val parts = listOfNotNull(
        status.updated?.let { millis ->
            val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(Date(millis))
            // Size is shown in whole megabytes by integer division, so 3,500,000 bytes reads as 3.
            stringResource(R.string.geo_updated, date, (status.sizeBytes / (1024 * 1024)).toInt())
        } ?: stringResource(R.string.geo_not_downloaded),
        status.codes.entries.sortedBy { it.key }
            .joinToString(", ") { "${it.key.lowercase()} (${it.value})" }
            .takeIf { it.isNotEmpty() }
            ?.let { stringResource(R.string.geo_codes_used, it) },
        status.skipped.entries.sortedBy { it.key }
            .joinToString(", ") { "${it.key.lowercase()} (${it.value})" }
            .takeIf { it.isNotEmpty() }
            ?.let { stringResource(R.string.geo_skipped, it) },
        status.error?.let { "⚠ $it" },
    )
    Text(
        parts.joinToString("\n"),
        Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        color = Hammer.colors.secondaryText,
        fontSize = 13.sp,
    )
}
