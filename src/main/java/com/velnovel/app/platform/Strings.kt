package com.velnovel.app.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.useResource
import com.velnovel.app.R
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns R ids into text from the tables in resources/strings/<language>.properties (UTF-8).
 * A plural is stored as "<name>.<form>" (one, few, many, other). A language without a table, or a
 * name missing from one, falls back to English.
 */
object Strings {
    private val tables = ConcurrentHashMap<String, Properties>()

    /** Read by the composables below, so a language change recomposes the visible text at once. */
    var current by mutableStateOf("en")
        private set

    /** "system" follows the JVM's default locale. */
    fun setLanguage(code: String) {
        current = if (code == "system") Locale.getDefault().language else code
    }

    private fun table(lang: String): Properties = tables.getOrPut(lang) {
        Properties().apply {
            Strings::class.java.getResourceAsStream("/strings/$lang.properties")
                ?.reader(Charsets.UTF_8)?.use { load(it) }
        }
    }

    private fun text(key: String): String =
        table(current).getProperty(key) ?: table("en").getProperty(key) ?: key

    // The low 16 bits of an id are its index in R's names array.
    fun get(id: Int): String = text(R.stringNames[id and 0xFFFF])
    fun get(id: Int, vararg args: Any?): String =
        if (args.isEmpty()) get(id) else String.format(get(id), *args)

    fun plural(id: Int, count: Int, vararg args: Any?): String {
        val name = R.pluralNames[id and 0xFFFF]
        val key = "$name.${form(count)}"
        val t = table(current).getProperty(key) ?: table(current).getProperty("$name.other")
            ?: table("en").getProperty(if (count == 1) "$name.one" else "$name.other") ?: name
        return if (args.isEmpty()) t else String.format(t, *args)
    }

    private fun form(n: Int): String = when (current) {
        "ru" -> when {
            n % 10 == 1 && n % 100 != 11 -> "one"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "few"
            else -> "many"
        }
        "zh" -> "other"
        else -> if (n == 1) "one" else "other"
    }
}

@Composable
fun stringResource(id: Int, vararg args: Any?): String = Strings.get(id, *args)

@Composable
fun pluralStringResource(id: Int, count: Int, vararg args: Any?): String = Strings.plural(id, count, *args)

/** Drawables are resources/drawable/<name>.png; the mipmap ids share index 0, "app_icon". */
@Composable
fun painterResource(id: Int): Painter = remember(id) {
    BitmapPainter(useResource("drawable/${R.drawableNames[id and 0xFFFF]}.png", ::loadImageBitmap))
}
