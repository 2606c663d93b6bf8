/*
 * Edits one of four custom routing rule lists, chosen by the key string, inside a sub-screen. The
 * key picks the title and the backing list from the settings returned by rememberSettings, and any
 * key other than the first three falls through to the blocked-IP list. Typed text goes through
 * add, which validates it and hands it to editRule. Each listed rule has a remove button that
 * calls editRule with that rule. Any accepted domain entry also raises a dialog.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.CircleMinus
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.velnovel.app.R
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.components.ConfirmDialog
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.RowDivider
import com.velnovel.app.ui.components.SettingsRow
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.theme.Hammer

/** Routing → rule editor for one custom list. [key] ∈ directIPs/directDomains/blockDomains/blockIPs. */
@Composable
fun RuleEditorScreen(key: String) {
    val nav = LocalNav.current
    val (s) = rememberSettings()
    // Whether the list holds IPs comes only from the key suffix, so both directIPs and blockIPs
    // use the IP checks and hints.
    val isIp = key.endsWith("IPs")
    val title = stringResource(
        when (key) {
            "directIPs" -> R.string.routing_direct_ips
            "directDomains" -> R.string.routing_direct_domains
            "blockDomains" -> R.string.routing_block_domains
            else -> R.string.routing_block_ips
        }
    )
    val list = when (key) {
        "directIPs" -> s.customDirectIPs
        "directDomains" -> s.customDirectDomains
        "blockDomains" -> s.customBlockDomains
        else -> s.customBlockIPs
    }
    // Both states survive recomposition: input holds the field text, and geoWarn controls whether
    // the dialog is shown.
    val input = remember { mutableStateOf("") }
    val geoWarn = remember { mutableStateOf(false) }

    // Validates the typed rule, stores it in the list for [key] and clears the field.
    fun add() {
        // Input of only whitespace trims to empty and leaves add without any change.
        val v = input.value.trim().ifEmpty { return }
        // Leading dots and stars are stripped before the domain check, so "*.example.com" is
        // checked as "example.com".
        val bare = v.trimStart('.', '*')
        if ((isIp && v.firstOrNull()?.isDigit() != true) || (!isIp && !s.looksLikeDomain(bare))) return
        if (!isIp && (v.contains('*') || v.substring(1).contains('*'))) return // no regex/middle wildcards
        // editRule is reached here only for values not yet in the list, while the remove button
        // passes a rule already present.
        if (v !in list) editRule(s, key, list, v)
        // The warning is raised for every accepted domain, including one already in the list.
        if (!isIp) geoWarn.value = true
        input.value = ""
    }

    SubScreen(title, { nav.pop() }) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                placeholder = {
                    Text(stringResource(if (isIp) R.string.routing_ip_placeholder else R.string.routing_domain_placeholder))
                },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { add() }) { Icon(Lucide.Plus, null, tint = Hammer.colors.accent) }
        }
        Text(
            stringResource(if (isIp) R.string.rules_hint_ip else R.string.rules_hint_domain),
            fontSize = 12.sp, color = Hammer.colors.secondaryText,
            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp)
        )
        if (list.isEmpty()) {
            Text(stringResource(R.string.rules_empty), color = Hammer.colors.secondaryText, modifier = Modifier.padding(top = 20.dp))
        } else {
            Group {
                list.forEachIndexed { i, rule ->
                    if (i > 0) RowDivider()
                    SettingsRow(
                        title = rule,
                        trailing = {
                            IconButton(onClick = { editRule(s, key, list, rule) }) {
                                Icon(Lucide.CircleMinus, null, tint = Hammer.colors.danger)
                            }
                        }
                    )
                }
            }
        }
    }
    // Dismissing clears the flag, so the dialog returns only after the next accepted domain.
    if (geoWarn.value) {
        ConfirmDialog(
            title = stringResource(R.string.geo_title),
            message = stringResource(if (isIp) R.string.rules_hint_ip else R.string.rules_hint_domain),
            confirmLabel = stringResource(R.string.alert_ok),
            onConfirm = { },
            onDismiss = { geoWarn.value = false }
        )
    }
}
