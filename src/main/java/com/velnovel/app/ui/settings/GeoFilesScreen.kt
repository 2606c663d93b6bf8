package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.R
import com.velnovel.app.core.geo.GeoRules
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.components.ActionItem
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.NavRow
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.components.TextInputDialog
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer
import kotlinx.coroutines.launch

@Composable
fun GeoFilesScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // Incremented after each update round; per-kind status is remembered with this as a key, so
    // changing it rereads both datasets.
    var tick by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<GeoRules.Kind?>(null) }
    // Resolved during composition because stringResource is composable and cannot be called from
    // the download callback.
    val okText = stringResource(R.string.geo_updated_ok)

    // Re-downloads every dataset; busy is cleared once all callbacks have reported back.
    fun updateNow() {
        busy = true
        // One slot per GeoRules.Kind entry. busy clears and the toast shows only when this reaches
        // zero, so it must equal the number of kinds iterated below.
        var left = 2
        val errors = mutableListOf<String>()
        GeoRules.Kind.entries.forEach { kind ->
            app.geo.download(kind, app.geo.sourceUrl(kind, null), forceRefresh = true) { err ->
                scope.launch {
                    // Each failed kind adds one line; all failures are shown together in a single
                    // toast.
                    if (err != null) errors += "${if (kind == GeoRules.Kind.SITE) "geosite.dat" else "geoip.dat"}: $err"
                    if (--left == 0) {
                        busy = false
                        tick++
                        if (errors.isEmpty()) platform.toast(okText) else platform.toast(errors.joinToString("\n"))
                    }
                }
            }
        }
    }

    SubScreen(stringResource(R.string.geo_title), onBack = { nav.pop() }) {
        Text(
            stringResource(R.string.geo_explain),
            modifier = Modifier.padding(vertical = 8.dp),
            color = Hammer.colors.secondaryText,
            fontSize = 13.sp,
        )

        // One card per geo dataset.
        GeoRules.Kind.entries.forEach { kind ->
            val status = remember(tick, kind) { app.geo.status(kind) }
            SectionLabel(if (kind == GeoRules.Kind.SITE) "geosite.dat" else "geoip.dat")
            Group {
                NavRow(
                    icon = Icons.Default.Dns,
                    title = stringResource(
                        R.string.geo_source,
                        if (status.hasCustomUrl) stringResource(R.string.geo_source_custom)
                        else stringResource(R.string.geo_default),
                    ),
                    desc = "${fmtCount(status.entries)} · ${fmtSize(status.bytes)} · ${fmtAge(status.ageMillis, kind != GeoRules.Kind.SITE)}",
                    chevron = true,
                    onClick = { editing = kind },
                )
            }
        }

        Group(Modifier.padding(top = 16.dp)) {
            ActionItem(
                icon = Icons.Default.CloudDownload,
                title = stringResource(R.string.geo_update_now),
                subtitle = stringResource(R.string.geo_update_hint),
                busy = busy,
                onClick = { updateNow() },
            )
        }
    }

    // Saving stores the URL and then refreshes every dataset, not only the one edited.
    editing?.let { kind ->
        TextInputDialog(
            title = stringResource(R.string.geo_change_urls),
            initial = app.geo.customUrl(kind),
            placeholder = stringResource(R.string.geo_urls_hint),
            example = if (kind == GeoRules.Kind.SITE) "https://…/geosite.dat" else "https://…/geoip.dat",
            keyboard = KeyboardType.Uri,
            singleLine = true,
            onConfirm = { entered ->
                app.geo.setCustomUrl(kind, entered)
                editing = null
                updateNow()
            },
            onDismiss = { editing = null },
        )
    }
}
