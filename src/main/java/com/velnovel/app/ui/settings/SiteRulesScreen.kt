/*
 * Builds the settings screen for site-based routing, where the user picks one of three site rule
 * modes and, outside ALL, edits a preset list and an own list of domains and IPs. The `only` flag
 * taken from the current mode picks both which settings lists are shown and which ones setPresets
 * and setOwn write, so one screen serves the VPN lists and the direct lists. A mode change that
 * RoutingConflict.needsAsk flags is parked in `pending` until RoutingConflictDialog returns a
 * choice. Typed input goes through parse twice, once for the live preview and once in add, so the
 * preview shows what add would store.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.SiteRuleMode
import com.velnovel.app.core.SiteRules
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.platform.stringResource
import com.velnovel.app.ui.LocalNav
import com.velnovel.app.ui.LocalPlatform
import com.velnovel.app.ui.PlatformActions
import com.velnovel.app.ui.components.Group
import com.velnovel.app.ui.components.RoutingConflictDialog
import com.velnovel.app.ui.components.RoutingConflictLine
import com.velnovel.app.ui.components.SectionLabel
import com.velnovel.app.ui.components.SubScreen
import com.velnovel.app.ui.connect.rememberApp
import com.velnovel.app.ui.theme.Hammer
import com.velnovel.app.ui.theme.brand
import com.velnovel.app.ui.theme.red

/**
 * Composes the whole screen from Settings state; every edit is written straight into `s`, and
 * nothing is kept locally except the text field and the pending mode.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SiteRulesScreen() {
    val app = rememberApp()
    val nav = LocalNav.current
    val platform = LocalPlatform.current
    // Only the first component of what rememberSettings returns is used; all reads and writes
    // below go through this `s`.
    val (s) = rememberSettings()
    // Raw text of the input field, kept across recompositions; add clears it only after something
    // was stored.
    val input = remember { mutableStateOf("") }
    val focus = androidx.compose.ui.platform.LocalFocusManager.current
    val keyboard = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    // Snapshot of the mode for this composition; `only` is true just for ONLY_LISTED, so both
    // EXCEPT_LISTED and ALL read the direct lists.
    val mode = s.siteRuleMode
    val only = mode == SiteRuleMode.ONLY_LISTED
    // Je nach Modus die VPN- oder die Direct-Listen (Presets + eigene Domains) bearbeiten.
    val presets = if (only) s.siteVPNPresets else s.siteDirectPresets
    // The presets and own lists are read from the same branch as the mode, so under EXCEPT_LISTED
    // every edit goes to the direct lists and under ONLY_LISTED to the VPN lists; the VPN and
    // direct lists never mix.
    val own = if (only) s.siteVPNDomains else s.siteDirectDomains
    // Ausstehende Modus-Auswahl hinter dem Routing-Konflikt-Dialog.
    val pending = remember { mutableStateOf<SiteRuleMode?>(null) }

    // Routing-Konflikt-Dialog fuer die ausstehende Modus-Auswahl; ohne Wahl (null) bleibt alles unveraendert.
    pending.value?.let { p ->
        RoutingConflictDialog { choice ->
            if (choice != null) {
                // Passes the current per-app mode, the current site mode and the requested site
                // mode `p`, and gets back the per-app mode and site mode to store, so a choice in
                // the dialog can change the per-app mode as well.
                val (a, si) = com.velnovel.app.core.RoutingConflict.resolve(
                    choice, com.velnovel.app.core.RoutingConflict.Changed.SITES,
                    s.perAppMode, s.siteRuleMode, s.perAppMode, p
                )
                // "Kombinieren" quittieren.
                if (choice == com.velnovel.app.core.RoutingConflict.Choice.COMBINE) s.routingComboAck = true
                // Both modes are written from the resolved pair, not just the site mode the user
                // tapped.
                s.perAppMode = a
                s.siteRuleMode = si
            }
            // Cleared whether or not a choice was made, so a dismissed dialog drops the requested
            // mode and the dialog is not shown again.
            pending.value = null
        }
    }

    // The back action pops this screen off the navigation stack.
    SubScreen(stringResource(R.string.sites_title), { nav.pop() }) {
        RoutingConflictLine(Modifier.padding(top = 8.dp), true)
        SectionLabel(stringResource(R.string.sites_title))
        Group {
            // Ein Moduswechsel, der mit dem Per-App-Modus kollidiert, geht erst ueber den Konflikt-Dialog.
            val selectMode: (SiteRuleMode) -> Unit = { m ->
                if (m != s.siteRuleMode) {
                    // Only the site mode is changing here, so the per-app mode goes in as it stands;
                    // without a conflict to ask about, the mode is written straight away.
                    if (com.velnovel.app.core.RoutingConflict.needsAsk(s.perAppMode, m, s.routingComboAck)) pending.value = m else s.siteRuleMode = m
                }
            }
            // Each row's checked state comes from the stored mode; tapping the row that is already
            // selected does nothing, because selectMode ignores an unchanged mode.
            ModeRow(stringResource(R.string.sites_mode_all), stringResource(R.string.sites_mode_all_desc), Icons.Default.Language, mode == SiteRuleMode.ALL) { selectMode(SiteRuleMode.ALL) }
            // Thin separators sit only between the three rows, not after the last one.
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(Hammer.colors.separator))
            ModeRow(stringResource(R.string.sites_mode_only), stringResource(R.string.sites_mode_only_desc), Icons.Default.Shield, mode == SiteRuleMode.ONLY_LISTED) { selectMode(SiteRuleMode.ONLY_LISTED) }
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(Hammer.colors.separator))
            ModeRow(stringResource(R.string.sites_mode_except), stringResource(R.string.sites_mode_except_desc), Icons.Default.LinkOff, mode == SiteRuleMode.EXCEPT_LISTED) { selectMode(SiteRuleMode.EXCEPT_LISTED) }
        }

        // Unter ALL ist keine Domain-Liste aktiv — dann auch keine Listen anzeigen.
        if (mode != SiteRuleMode.ALL) {
        // Under ALL this section and everything down to the subdomain hint is skipped.
        SectionLabel(stringResource(R.string.sites_popular))
        // Preset-Chips brechen in mehrere Reihen um.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // Ein Chip schaltet die Preset-Id in der aktiven Liste an oder aus.
            SiteRules.VPN_PRESET_IDS.forEach { id ->
                SiteRules.preset(id)?.let { p -> val on = id in presets
                    // A chip toggles its id in the active list: selected removes it with `presets
                    // - id`, otherwise the id is appended. For example, with presets ["a"],
                    // tapping chip "b" writes ["a", "b"]. Chips come from VPN_PRESET_IDS in both
                    // modes, and an id for which SiteRules.preset returns null gets no chip.
                    FilterChip(selected = on, onClick = { setPresets(only, s, if (on) presets - id else presets + id) }, label = { Text(p.name) })
                    Spacer(Modifier.width(8.dp))
                }
            }
        }

        SectionLabel(stringResource(R.string.sites_own))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Done on a blank field only dismisses the keyboard and focus, so an empty submit
            // causes no toast.
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                placeholder = { Text("example.com") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    // Leeres "Fertig" schliesst nur die Tastatur, sonst wird die Eingabe uebernommen.
                    if (input.value.isBlank()) { keyboard?.hide(); focus.clearFocus() }
                    else add(platform, app, own, presets, keyboard, focus, input, only, s)
                }),
                modifier = Modifier.weight(1f)
            )
            // Unlike Done, the button calls add even on blank input; add then returns early
            // because parse yields no items.
            TextButton(onClick = { add(platform, app, own, presets, keyboard, focus, input, only, s) },
                modifier = Modifier.padding(start = 4.dp)) {
                Text(stringResource(R.string.sites_add), color = brand, fontWeight = FontWeight.SemiBold)
            }
        }
        // Live-Vorschau: erkannte Seiten/IPs/Presets bzw. verworfene Eintraege.
        val previewItems = remember(input.value) { parse(input.value) }
        // One line per parsed token: Domain, Ip and Preset entries in secondary colour, Invalid
        // ones in red showing the raw token. A guessed Domain gets its own wording.
        previewItems.forEach { (raw, r) ->
            val (text, color) = when (r) {
                is SiteRules.SiteInput.Domain -> (if (r.guessed) stringResource(R.string.sites_preview_guess, r.value)
                    else stringResource(R.string.sites_preview_domain, r.value)) to Hammer.colors.secondaryText
                is SiteRules.SiteInput.Ip -> stringResource(R.string.sites_preview_ip, r.value) to Hammer.colors.secondaryText
                is SiteRules.SiteInput.Preset -> stringResource(R.string.sites_preview_preset, r.preset.name,
                    (r.preset.domains + r.preset.ips).joinToString(", ")) to Hammer.colors.secondaryText
                is SiteRules.SiteInput.Invalid -> stringResource(R.string.sites_preview_invalid, raw) to red
            }
            Text(text, color = color, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 4.dp))
        }
        Spacer(Modifier.padding(top = 8.dp))

        // Vorschlag weiterer Subdomains: zeigt, wenn eine eigene Domain zu einem Preset gehoert,
        // dessen andere Seiten fehlen. IPs/CIDRs werden uebersprungen, ebenso bereits gewaehlte Presets.
        // covered: eigene Eintraege plus die Domains der gewaehlten Presets.
        val covered = own + presets.flatMap { SiteRules.preset(it)?.domains ?: emptyList() }
        // Suggests the rest of a preset for own domains that belong to one. IPs and CIDRs are
        // skipped, suggestions are computed against `covered` so entries already present are left
        // out, hints with nothing to add or whose preset is already selected are dropped, and
        // distinctBy keeps only the first own domain per preset. Two own domains from the same
        // preset therefore give one hint.
        val related = own.filterNot { SiteRules.isIpOrCidr(it) }.mapNotNull { d ->
            val p = SiteRules.relatedPreset(d) ?: return@mapNotNull null
            Triple(d, p, SiteRules.relatedSuggestions(d, covered))
        }.filter { it.third.isNotEmpty() && !presets.contains(it.second.id) }.distinctBy { it.second.id }
        related.forEach { (d, p, more) ->
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Text(stringResource(R.string.sites_related_hint, d, more.joinToString(", ")),
                    color = Hammer.colors.secondaryText, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp))
                // The suggested domains go into the own list, not the preset list; distinct keeps
                // a second tap from adding duplicates.
                TextButton(onClick = { setOwn(only, s, (own + more).distinct()) }) {
                    Text(stringResource(R.string.sites_related_add, more.size), color = Hammer.colors.secondaryText, fontWeight = FontWeight.Medium)
                }
            }
        }

        // An empty own list shows a note instead of an empty group.
        if (own.isEmpty()) Text(stringResource(R.string.sites_empty), color = Hammer.colors.secondaryText, fontSize = 13.sp, modifier = Modifier.padding(4.dp))
        else Group {
            // Eigene Eintraege, jeweils mit Loeschen-Knopf.
            own.forEachIndexed { i, d ->
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // IP and CIDR entries are shown through a formatted string; domains are
                        // shown as stored.
                        Text(if (SiteRules.isIpOrCidr(d)) stringResource(R.string.sites_ip_entry, d) else d, fontWeight = FontWeight.SemiBold)
                        // Aufschluesselung: welche Seiten zu einem Sammel-Eintrag gehoeren.
                        SiteRules.siteCompanion(d)?.let {
                            // An entry with the "domain:" prefix uses the covers-all wording with
                            // the prefix stripped; other entries that have a companion use the
                            // plain covers wording.
                            Text((if (d.startsWith("domain:")) stringResource(R.string.sites_covers_all,
                                d.removePrefix("domain:"), it) else stringResource(R.string.sites_covers, it)),
                                color = Hammer.colors.secondaryText, fontSize = 12.sp)
                        }
                    }
                    // `own - d` removes only the first matching entry; add and the related-sites
                    // button store lists through distinct.
                    IconButton(onClick = { setOwn(only, s, own - d) }) { Icon(Icons.Outlined.Delete, stringResource(R.string.alert_delete), tint = red) }
                }
                // Separator only between rows, so the last entry has none.
                if (i < own.lastIndex) Box(Modifier.fillMaxWidth().height(0.5.dp).background(Hammer.colors.separator))
            }
        }

        Text(stringResource(R.string.sites_subdomains_hint), color = Hammer.colors.secondaryText, fontSize = 12.sp,
            modifier = Modifier.padding(top = 10.dp))
        }
        // Hinweis nur fuer einen gewaehlten Server, der nicht auf Xray laeuft; gilt unter jeder Regel, auch unter ALL.
        val curServer = app.repo.server(s.selectedServerId)
        // Shown outside the mode check, so it also appears under ALL, but only when the selected
        // server id resolves to a server and that server does not run on Xray.
        if (curServer != null && !curServer.runsOnXray) {
            Text(stringResource(R.string.sites_applies_hint), color = Hammer.colors.secondaryText, fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp, bottom = 24.dp))
        }
    }
}

// Zeile der Modus-Gruppe: Icon, Titel, Beschreibung und Auswahlkreis.
@Composable
private fun ModeRow(title: String, desc: String, icon: androidx.compose.ui.graphics.vector.ImageVector, selected: Boolean, onClick: () -> Unit) {
    // The whole row is selectable with the RadioButton role, so the full width is the touch target
    // and accessibility services treat it as one option.
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both icons pass a null content description; the title and description text label the
        // row.
        Icon(icon, null, Modifier.size(22.dp), tint = if (selected) brand else Hammer.colors.secondaryText)
        Spacer(Modifier.width(18.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Hammer.colors.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(desc, color = Hammer.colors.secondaryText, fontSize = 12.sp)
        }
        Icon(if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, null, Modifier.size(22.dp),
            tint = if (selected) brand else Hammer.colors.secondaryText.copy(alpha = .5f))
    }
}

// Liste je nach Modus in die VPN- oder die Direct-Einstellung schreiben.
private fun setPresets(only: Boolean, s: Settings, v: List<String>) {
    // Chooses the target list with the same `only` flag the screen used for reading, so a write
    // lands in the list that was shown.
    if (only) s.siteVPNPresets = v else s.siteDirectPresets = v
}
/**
 * Counterpart of setPresets for the own domain and IP list.
 */
private fun setOwn(only: Boolean, s: Settings, v: List<String>) {
    if (only) s.siteVPNDomains = v else s.siteDirectDomains = v
}

// Eingabe (eine Adresse oder Liste mit , ; Leerzeichen Zeilenumbruch) in erkannte Eintraege zerlegen
// — fuer die Live-Vorschau und beim Uebernehmen dieselbe Logik (SiteRules.interpret).
private fun parse(text: String): List<Pair<String, SiteRules.SiteInput>> =
    text.split(',', ';', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        .map { it to SiteRules.interpret(it) }

// "Hinzufuegen": erkannte Domains/IPs + Preset-Ids gleichzeitig uebernehmen; ungueltige Eintraege
// bleiben ungeschrieben und werden gemeldet.
internal fun add(
    platform: PlatformActions, app: HammerApp, own: List<String>, presets: List<String>,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    focus: androidx.compose.ui.focus.FocusManager,
    input: androidx.compose.runtime.MutableState<String>, only: Boolean, s: Settings) {
    // Uses the same parse as the live preview, so what gets stored matches the preview lines.
    val items = parse(input.value)
    // Input made only of separators, such as " , ; ", gives no items; nothing is written and no
    // toast appears.
    if (items.isEmpty()) return
    // Domain and Ip results both go into the own list; only Preset results go into the preset
    // list.
    val newDomains = items.mapNotNull { (_, r) ->
        when (r) { is SiteRules.SiteInput.Domain -> r.value; is SiteRules.SiteInput.Ip -> r.value; else -> null }
    }
    val newPresets = items.mapNotNull { (_, r) -> (r as? SiteRules.SiteInput.Preset)?.preset?.id }
    // Keeps the raw tokens of the invalid entries for the toast messages.
    val invalid = items.filter { it.second is SiteRules.SiteInput.Invalid }.map { it.first }
    // When every token is invalid, the error toast lists them and the method returns before
    // clearing the input, so the user can correct the text.
    if (newDomains.isEmpty() && newPresets.isEmpty()) {
        platform.toast(app.getString(R.string.sites_invalid) + ": " + invalid.joinToString(", ")); return
    }
    // The own list is rewritten even when only presets were recognised; distinct drops repeats.
    // For example, own ["a.com"] with input "a.com, b.com" becomes ["a.com", "b.com"].
    setOwn(only, s, (own + newDomains).distinct())
    if (newPresets.isNotEmpty()) setPresets(only, s, (presets + newPresets).distinct())
    // After a partial success, the valid entries are already stored and the skipped tokens are
    // reported in a separate toast.
    if (invalid.isNotEmpty()) platform.toast(app.getString(R.string.sites_skipped, invalid.joinToString(", ")))
    // Clearing the text also empties the live preview, because the remembered parse is keyed on
    // the input value.
    input.value = ""
    keyboard?.hide(); focus.clearFocus()
}
