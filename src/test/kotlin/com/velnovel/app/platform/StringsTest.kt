/*
 * Checks the app's string lookup. Strings.setLanguage picks the table that Strings.get and
 * Strings.plural read, so each test sets a language first, and the AfterEach hook puts English
 * back so no test inherits another's language. The tests cover formatting with arguments, choosing
 * a plural form by count, separate tables per language, falling back to English for a language
 * with no table, and a scan of source references against the English table.
 */
package com.velnovel.app.platform

import com.velnovel.app.R
import java.io.File
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class StringsTest {
    /**
     * The language is shared state inside Strings, so without this reset a test ending on "de" or
     * "ru" would change what later tests read.
     */
    @AfterEach fun english() = Strings.setLanguage("en")

    @Test
    fun idGivesItsTextWithArgumentsAndPluralPicksItsForm() {
        Strings.setLanguage("en")
        assertEquals("Servers added: 3", Strings.get(R.string.servers_imported__d, 3))
        assertEquals("Hold for 1.5 s", Strings.get(R.string.x_settings_label, 1.5f))
        assertEquals("1 server", Strings.plural(R.plurals.group_servers, 1, 1))
        assertEquals("5 servers", Strings.plural(R.plurals.group_servers, 5, 5))
    }

    @Test
    fun eachLanguageGivesItsOwnTextAndKeepsArguments() {
        val texts = listOf("en", "ru", "zh", "fa", "es").map { lang ->
            Strings.setLanguage(lang)
            Strings.get(R.string.servers_imported__d, 7).also { assert("7" in it) { "$lang: $it" } }
        }
        // Five distinct results show that no listed language repeats another's text for this id,
        // and the check inside map shows each one kept the argument 7.
        assertEquals(5, texts.toSet().size)
        Strings.setLanguage("ru")
        assertEquals("2 сервера", Strings.plural(R.plurals.group_servers, 2, 2))
        assertEquals("11 серверов", Strings.plural(R.plurals.group_servers, 11, 11))
        // A language without a table falls back to English.
        Strings.setLanguage("de")
        assertEquals("Servers added: 7", Strings.get(R.string.servers_imported__d, 7))
    }

    @Test
    fun everyNameTheBuiltCodeShowsHasAnEnglishText() {
        // Each path inside an exclude tag in pom.xml is skipped by the scan below, matched against
        // paths relative to src/main/java.
        val left = Regex("<exclude>([^<]+)</exclude>").findAll(File("pom.xml").readText()).map { it.groupValues[1] }.toSet()
        val used = File("src/main/java").walk().filter { it.isFile && it.relativeTo(File("src/main/java")).path !in left }
            .flatMap { Regex("""R\.(string|plurals)\.(\w+)""").findAll(it.readText()).map { m -> m.value } }.toSet()
        Strings.setLanguage("en")
        val missing = used.filter { ref ->
            val name = ref.substringAfterLast('.')
            // A lookup that returns the bare resource name is counted as missing. Plurals are
            // asked with count 2 so that a form with a number is chosen.
            if (ref.startsWith("R.string.")) Strings.get(R.string::class.java.getField(name).getInt(null)) == name
            else Strings.plural(R.plurals::class.java.getField(name).getInt(null), 2) == name
        }
        assertEquals(emptyList(), missing)
    }
}
