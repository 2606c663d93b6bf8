/*
 * Tests the settings screens' handlers directly. They run against a Settings stored in a
 * properties file inside a fresh temporary directory, so every test instance starts with empty
 * preferences. The shared HammerApp supplies strings and the app lock. Several tests build a
 * runtime config with XrayConfigBuilder to confirm that a stored value reaches it, and rejected
 * input is checked through NoPlatform's toast count. The PIN test turns the lock off again at the
 * end.
 */
package com.velnovel.app.ui.settings

import android.content.FileSharedPreferences
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import com.velnovel.app.HammerApp
import com.velnovel.app.core.Backup
import com.velnovel.app.core.RoutingConflict
import com.velnovel.app.core.SiteRuleMode
import com.velnovel.app.core.model.Server
import com.velnovel.app.core.model.Subscription
import com.velnovel.app.core.settings.PerAppMode
import com.velnovel.app.core.settings.RoutingMode
import com.velnovel.app.core.settings.Settings
import com.velnovel.app.core.store.Repository
import com.velnovel.app.core.xray.BuildOptions
import com.velnovel.app.core.xray.XrayConfigBuilder
import com.velnovel.app.ui.NoPlatform
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Each settings screen's job through the functions its controls and dialogs call. */
class SettingsScreensTest {
    /**
     * A new directory is created for each test instance, which gives every test its own preference
     * and repository files.
     */
    private val dir: File = Files.createTempDirectory("settings").toFile()
    private val s = Settings(FileSharedPreferences(File(dir, "prefs.properties")))
    private val app = HammerApp()
    private val platform = NoPlatform()
    private val server = checkNotNull(Server.fromLink("trojan://pw@t.example.com:443?security=tls#T"))

    @Test
    fun networkDialogsStoreTheCustomDnsAndOnlyAnHttpsPingUrl() {
        // The custom DNS becomes the only preferredDNS entry and appears in the built config.
        s.networkDnsSaved("9.9.9.10")
        assertEquals(listOf("9.9.9.10"), s.preferredDNS)
        assertTrue("9.9.9.10" in checkNotNull(XrayConfigBuilder(BuildOptions.from(s, null)).buildRuntime(server)))
        // A plain http ping URL is refused: the stored value stays empty and one toast is shown.
        s.networkPingSaved(platform, app, "http://probe.example/204")
        assertEquals("", s.pingCheckUrl)
        assertEquals(1, platform.toasts.size)
        // Spaces around an https URL are trimmed before it is stored.
        s.networkPingSaved(platform, app, " https://probe.example/204 ")
        assertEquals("https://probe.example/204", s.pingCheckUrl)
    }

    @Test
    fun ruleEditorAndCdnPresetsFillTheCustomListsTheConfigRoutes() {
        s.routingMode = RoutingMode.CUSTOM
        val input = mutableStateOf("a.example, geoip:ru\nb.example")
        val geoWarn = mutableStateOf(false)
        // An IP selector in a domain list is refused whole and kept in the field.
        ruleEditorAdd(false, s.customDirectDomains, input, geoWarn, "directDomains", s)
        assertTrue(geoWarn.value)
        // After the refusal the list is still empty.
        assertEquals(emptyList(), s.customDirectDomains)
        // Entries may be separated by spaces; the repeated a.example is kept once in first-seen
        // order, and the field is cleared after a successful add.
        input.value = "a.example b.example a.example"
        ruleEditorAdd(false, s.customDirectDomains, input, geoWarn, "directDomains", s)
        assertEquals(listOf("a.example", "b.example"), s.customDirectDomains)
        assertEquals("", input.value)
        s.routingPresetAdded(platform, app, 0)
        // Adding preset 0 twice leaves no duplicates and more entries than the two typed ones.
        s.routingPresetAdded(platform, app, 0)
        assertEquals(s.customDirectDomains.distinct(), s.customDirectDomains)
        assertTrue(s.customDirectDomains.size > 2)
        // Because the routing mode is CUSTOM, the custom direct list reaches the built config.
        assertTrue("b.example" in checkNotNull(XrayConfigBuilder(BuildOptions.from(s, null)).buildRuntime(server)))
    }

    @Test
    fun siteRulesAddWritesTheListOfTheActiveModeAndReportsTheRest() {
        s.siteRuleMode = SiteRuleMode.EXCEPT_LISTED
        val input = mutableStateOf("bank.example, 10.1.2.0/24, %%%")
        // Under EXCEPT_LISTED the domain and the CIDR go to siteDirectDomains and siteVPNDomains
        // stays empty. "%%%" is the one unusable entry, reported by a single toast.
        add(platform, app, s.siteDirectDomains, s.siteDirectPresets, null, NoFocus, input, false, s)
        assertEquals(listOf("bank.example", "10.1.2.0/24"), s.siteDirectDomains)
        assertEquals(emptyList(), s.siteVPNDomains)
        assertEquals(1, platform.toasts.size)
        assertEquals("", input.value)
    }

    @Test
    fun perAppModeThatClashesWithTheSiteRuleWaitsForTheUsersChoice() {
        s.siteRuleMode = SiteRuleMode.ONLY_LISTED
        val pending = mutableStateOf<PerAppMode?>(null)
        // ONLY_SELECTED clashes with the ONLY_LISTED site rule, so the mode is not stored and
        // waits in pending.
        perAppScreenPick(s, pending, PerAppMode.ONLY_SELECTED)
        assertEquals(PerAppMode.ALL, s.perAppMode)
        assertEquals(PerAppMode.ONLY_SELECTED, pending.value)
        // KEEP_APPS applies the app mode, resets the site rule to ALL and clears pending.
        resolvePerAppChoice(s, PerAppMode.ONLY_SELECTED, pending, RoutingConflict.Choice.KEEP_APPS)
        assertEquals(PerAppMode.ONLY_SELECTED to SiteRuleMode.ALL, s.perAppMode to s.siteRuleMode)
        assertNull(pending.value)
        // Once combined, the same clash is not asked again.
        s.siteRuleMode = SiteRuleMode.ONLY_LISTED; s.perAppMode = PerAppMode.ALL
        perAppScreenPick(s, pending, PerAppMode.ONLY_SELECTED)
        // After COMBINE, picking the same mode again later applies it at once, with the site rule
        // kept and nothing pending.
        resolvePerAppChoice(s, PerAppMode.ONLY_SELECTED, pending, RoutingConflict.Choice.COMBINE)
        s.perAppMode = PerAppMode.ALL
        perAppScreenPick(s, pending, PerAppMode.ONLY_SELECTED)
        assertEquals(PerAppMode.ONLY_SELECTED to SiteRuleMode.ONLY_LISTED, s.perAppMode to s.siteRuleMode)
        assertNull(pending.value)
    }

    @Test
    fun advancedObfuscationKeepsOnlyAJsonObjectAndTheConfigCarriesIt() {
        // A truncated JSON text is refused: the stored value stays empty and one toast is shown.
        s.advancedObfuscationSaved(platform, app, "{\"tcp\": [")
        assertEquals("", s.obfuscationJSON)
        assertEquals(1, platform.toasts.size)
        s.advancedObfuscationSaved(platform, app, "{\"udp\":[{\"type\":\"noise\",\"settings\":{}}]}")
        // A JSON object that parses is stored and appears in the built config.
        assertTrue("\"noise\"" in checkNotNull(XrayConfigBuilder(BuildOptions.from(s, null)).buildRuntime(server)))
        // A custom fragment length goes through the same range check as the stored value.
        var saved = ""
        val onChange: (String) -> Unit = { saved = it }
        // "20 - 40" is stored as "20-40". "40-20" has its minimum above its maximum, so it is
        // refused with the second toast and saved is left as it was.
        onChange.presetValueRowSaved(platform, app, "20 - 40")
        onChange.presetValueRowSaved(platform, app, "40-20")
        assertEquals("20-40", saved)
        assertEquals(2, platform.toasts.size)
    }

    @Test
    fun excludedCountryRowsToggleOneCountryKeepingTheOthers() {
        s.autoExcludedCountries = setOf("RU")
        // Each toggle adds the country when true and removes it when false, keeping the rest of
        // the set.
        val rows = ExcludedCountryRows(listOf("DE", "RU"), s.autoExcludedCountries, s, mutableStateOf(emptyList()))
        rows.toggle(s.autoExcludedCountries, "DE", true)
        assertEquals(setOf("DE", "RU"), s.autoExcludedCountries)
        rows.toggle(s.autoExcludedCountries, "RU", false)
        assertEquals(setOf("DE"), s.autoExcludedCountries)
    }

    @Test
    fun settingThePinTurnsTheLockOnAndChangingItKeepsItOn() {
        val set = mutableStateOf(true)
        val change = mutableStateOf(false)
        app.lock.disable()
        // With set true this is a first PIN: it turns the lock on and clears set. With change
        // true, the next call replaces the PIN and clears change.
        appLockSubmitPin(app, app.settings, platform, set, change, "2468")
        assertTrue(app.lock.enabled)
        assertTrue(app.lock.matches("2468"))
        assertFalse(set.value)
        change.value = true
        appLockSubmitPin(app, app.settings, platform, set, change, "1357")
        assertTrue(app.lock.enabled && app.lock.matches("1357") && !app.lock.matches("2468"))
        assertFalse(change.value)
        // The app is shared, so the lock is turned off to keep later tests unlocked.
        app.lock.disable()
    }

    @Test
    fun vpnProfileNameIsCutTo40Characters() {
        // A 50-character name is stored as its first 40 characters.
        onVpnProfileNameChange(s, "x".repeat(50))
        assertEquals("x".repeat(40), s.vpnProfileName)
    }

    @Test
    fun backupExportThenImportRestoresSettingsAndSubscriptions() {
        // Separate repository directories a and b keep the export source and the import target
        // apart.
        val repo = Repository(File(dir, "a").apply { mkdirs() })
        s.connectionTimeout = 45
        s.themeMode = com.velnovel.app.core.settings.ThemeMode.DARK
        // A per-key timestamp must survive the round trip as well.
        s.setMainTriedAt("a", 1_765_000_000_000L)
        repo.updateSubscriptions { it + Subscription(url = "https://sub.example/a", name = "A") }
        val text = Backup.export(s, repo)

        val s2 = Settings(FileSharedPreferences(File(dir, "prefs2.properties")))
        val repo2 = Repository(File(dir, "b").apply { mkdirs() })
        // import returns 1 here, with one subscription in the backup.
        assertEquals(1, Backup.import(text, s2, repo2))
        assertEquals(45, s2.connectionTimeout)
        assertEquals(com.velnovel.app.core.settings.ThemeMode.DARK, s2.themeMode)
        assertEquals(1_765_000_000_000L, s2.mainTriedAt("a"))
        assertEquals(listOf("https://sub.example/a"), repo2.subscriptions.value.map { it.url })
    }

    /**
     * Focus calls do nothing and moveFocus reports no move, since add takes a FocusManager but
     * these tests have no composed UI.
     */
    private object NoFocus : FocusManager {
        override fun clearFocus(force: Boolean) = Unit
        override fun moveFocus(focusDirection: FocusDirection): Boolean = false
    }
}
