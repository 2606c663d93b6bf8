/*
 * Wraps Compose state holders in small get and set helpers and holds the settings logic that acts
 * on those values: choosing a per-app routing mode, filling the per-app list, submitting a PIN,
 * capping the profile name and supplying globe sort keys. The per-app mode change is a two-step
 * flow. perAppScreenPick either applies a mode at once or parks it in the pending state, and
 * resolvePerAppChoice later consumes that pending mode with the user's answer and always clears
 * it. appLockSubmitPin reads the setPin flag to tell first-time setup from a change, then resets
 * both PIN dialog flags.
 */
package com.velnovel.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velnovel.app.HammerApp
import com.velnovel.app.R
import com.velnovel.app.core.RoutingConflict
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.ping.PingResult
import com.velnovel.app.core.settings.PerAppMode
import com.velnovel.app.core.settings.Settings

// This file is one part of the settings pages. It holds the state accessors, the per-app
// routing and list helpers, the app lock and log callbacks, and the globe sorting functions.

private fun getExcludedServers(servers: State<List<Server>>): List<Server> { 
            return servers.value
        }

private fun getPerAppQuery(query: androidx.compose.runtime.MutableState<String>): String { 
            return query.value
        }
/**
 * Writing a MutableState value makes Compose recompose whatever read it, so these setters are how
 * the UI gets redrawn.
 */
private fun setPerAppQuery(query: androidx.compose.runtime.MutableState<String>, value: String) { 
            query.value = value
        }

private fun getPerAppShowSystem(showSystem: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return showSystem.value
        }
private fun setPerAppShowSystem(showSystem: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            showSystem.value = value
        }

/**
 * A null value means the app list has not arrived yet, which perAppListContent shows as a loading
 * row instead of an empty list.
 */
private fun getPerAppApps(apps: State<List<AppEntry>?>): List<AppEntry>? { 
            return apps.value
        }

private fun getPerAppPending(pending: androidx.compose.runtime.MutableState<com.velnovel.app.core.settings.PerAppMode?>): com.velnovel.app.core.settings.PerAppMode? { 
            return pending.value
        }
private fun setPerAppPending(pending: androidx.compose.runtime.MutableState<com.velnovel.app.core.settings.PerAppMode?>, value: com.velnovel.app.core.settings.PerAppMode?) { 
            pending.value = value
        }

private fun perAppScreenPick(s: Settings, pending: androidx.compose.runtime.MutableState<com.velnovel.app.core.settings.PerAppMode?>, m: com.velnovel.app.core.settings.PerAppMode) { 
            // The prompt is only considered when the mode really changes, so tapping the current
            // mode never opens it; RoutingConflict.needsAsk also sees the site rule mode and
            // whether the combination was already accepted.
            if (m != s.perAppMode && RoutingConflict.needsAsk(m, s.siteRuleMode, s.routingComboAck)) {
                setPerAppPending(pending, m)
            } else {
                s.perAppMode = m
            }
        }
/**
 * nm is the mode the user asked for; a null choice means the prompt was dismissed, so neither mode
 * changes.
 */
private fun resolvePerAppChoice(s: Settings, nm: com.velnovel.app.core.settings.PerAppMode, pending: androidx.compose.runtime.MutableState<com.velnovel.app.core.settings.PerAppMode?>, ch: RoutingConflict.Choice?) { 
            if (ch != null) {
                // Only the per-app side changed, so the site rule mode is passed as both the old
                // and the new value; the returned pair replaces both settings together.
                val (a, si) = RoutingConflict.resolve(
                    ch, RoutingConflict.Changed.APPS,
                    s.perAppMode, s.siteRuleMode, nm, s.siteRuleMode,
                )
                // Recording the acknowledgement feeds routingComboAck into later needsAsk calls,
                // so the same combination is not asked about again.
                if (ch == RoutingConflict.Choice.COMBINE) s.routingComboAck = true
                s.perAppMode = a; s.siteRuleMode = si
            }
            // Runs for every outcome, including dismissal, so the pending mode never outlives one
            // answer.
            setPerAppPending(pending, null)
        }
/**
 * Lazy list keys let a row keep its identity when filtering changes the order; package names are
 * assumed distinct here.
 */
private fun perAppEntryKey(entry: AppEntry): Any = entry.pkg

private fun perAppListContent(mode: com.velnovel.app.core.settings.PerAppMode, list: List<AppEntry>?, filtered: List<AppEntry>, s: Settings, pending: androidx.compose.runtime.MutableState<com.velnovel.app.core.settings.PerAppMode?>, query: androidx.compose.runtime.MutableState<String>, showSystem: androidx.compose.runtime.MutableState<Boolean>, chosen: Set<String>, lazyColumn: androidx.compose.foundation.lazy.LazyListScope) { 
                    lazyColumn.item(key = "conflict") { conflictCard() }
                    lazyColumn.item(key = "modes") { perAppModesBlock(mode, s, pending) }
                    lazyColumn.item(key = "desc") { perAppDescBlock(mode) }
                    // In ALL mode every app is routed the same way, so the search field and the
                    // app list are left out entirely.
                    if (mode != PerAppMode.ALL) {
                        lazyColumn.item(key = "search") { perAppSearchBlock(query, showSystem) }

                        // Only the loading state comes from list, while the rows come from
                        // filtered, so an empty filtered list shows no rows and no loading text.
                        if (list == null) {
                            lazyColumn.item(key = "loading") {
                                Text(
                                    stringResource(R.string.tv_apps_loading),
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(vertical = 20.dp),
                                )
                            }
                        } else {
                            // A chip is marked selected only when its package name is in chosen,
                            // which is checked again for each row.
                            lazyColumn.items(
                                filtered,
                                key = ::perAppEntryKey,
                            ) { entry -> chip(entry, entry.pkg in chosen, s) }
                        }
                    }
                    // The fixed keys such as "conflict" and "end" share one key space with the
                    // package-name keys of the rows.
                    lazyColumn.item(key = "end") { Spacer(Modifier.height(24.dp)) }
                }

private fun getAppLockSetPin(setPin: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return setPin.value
        }
private fun setAppLockSetPin(setPin: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            setPin.value = value
        }

private fun getAppLockChangePin(changePin: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return changePin.value
        }
private fun setAppLockChangePin(changePin: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            changePin.value = value
        }

/**
 * The new PIN is stored before any flag is read, so it is saved whether this is first-time setup
 * or a change.
 */
private fun appLockSubmitPin(app: HammerApp, s: Settings, platform: com.velnovel.app.ui.PlatformActions, setPin: androidx.compose.runtime.MutableState<Boolean>, changePin: androidx.compose.runtime.MutableState<Boolean>, pin: String) { 
            app.lock.setPin(pin)
            // A true setPin flag means first-time setup, so the lock is switched on; any other
            // call counts as a PIN change and only shows a message.
            if (getAppLockSetPin(setPin)) { s.lockEnabled = true; platform.toast(app.getString(R.string.stealth_enabled_msg)) }
            else platform.toast(app.getString(R.string.stealth_pin_changed))
            // Both flags are cleared together, which closes whichever PIN dialog opened this call.
            setAppLockSetPin(setPin, false); setAppLockChangePin(changePin, false)
        }

// ---------------- Subscriptions ----------------

private fun getSubscriptions(subs: State<List<Subscription>>): List<Subscription> { 
            return subs.value
        }

private fun getDeleteTarget(delete: androidx.compose.runtime.MutableState<String?>): String? { 
            return delete.value
        }
private fun setDeleteTarget(delete: androidx.compose.runtime.MutableState<String?>, value: String?) { 
            delete.value = value
        }

private fun getLogsFilter(filter: androidx.compose.runtime.MutableState<String>): String { 
            return filter.value
        }
private fun setLogsFilter(filter: androidx.compose.runtime.MutableState<String>, value: String) { 
            filter.value = value
        }

private fun getErrorsOnly(errorsOnly: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return errorsOnly.value
        }
private fun setErrorsOnly(errorsOnly: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            errorsOnly.value = value
        }

private fun getLogsReload(reload: androidx.compose.runtime.MutableState<Int>): Int { 
            return reload.value
        }
private fun setLogsReload(reload: androidx.compose.runtime.MutableState<Int>, value: Int) { 
            reload.value = value
        }

private fun getLogsText(text: State<String>): String { 
            return text.value
        }
/**
 * The filter text is stored as typed, with no trimming or length limit.
 */
private fun onLogsFilterChange(filter: androidx.compose.runtime.MutableState<String>, text: String) { 
                            setLogsFilter(filter, text)
                        }

private fun getAboutCore(core: State<String?>): String? { 
            return core.value
        }

private fun getAboutReset(reset: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return reset.value
        }
private fun setAboutReset(reset: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            reset.value = value
        }

// ───────────────── VPN ─────────────────

private fun getVpnCustom(custom: androidx.compose.runtime.MutableState<Boolean>): Boolean { 
            return custom.value
        }
private fun setVpnCustom(custom: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { 
            custom.value = value
        }

private fun onVpnProfileNameChange(s: Settings, text: String) { 
                        // Names are cut to their first 40 characters, so a 50-character name keeps
                        // 40 and a 12-character name stays unchanged.
                        s.vpnProfileName = text.take(40)
                    }

// ───────────────── Globe ─────────────────

private fun getGlobeServers(servers: State<List<Server>>): List<Server> { 
            return servers.value
        }

private fun getGlobePings(pings: State<Map<String, PingResult>>): Map<String, PingResult> { 
            return pings.value
        }

// Entries without a ping result sort last.
private fun globeSortByPing(item: Triple<String, *, Pair<*, Int>?>): Comparable<*> { 
                    // The third element pairs something with an Int ping, and a missing pair
                    // becomes Int.MAX_VALUE. Ascending order then gives 35, 120, then the missing
                    // one, and a real value of Int.MAX_VALUE would tie with it.
                    return item.third?.second ?: Int.MAX_VALUE

                }
private fun globeSortByName(item: Triple<String, *, Pair<*, Int>?>): Comparable<*> { 
                        // Sorts on the first String of the triple using String's natural order,
                        // which compares by character code, so "Zurich" comes before "amsterdam".
                        return item.first

                   }
