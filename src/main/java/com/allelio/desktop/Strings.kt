package com.allelio.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.allelio.app.R
import java.util.Locale
import java.util.Properties

/** String tables by R id: `strings/<lang>.properties` on the classpath, English as the per-key fallback. */
object Strings {
    /** Loaded language; Compose state, so readers recompose when it changes. */
    var lang by mutableStateOf("en")
        private set

    private val en: Properties = table("en") ?: Properties()
    private var cur: Properties = en
    /** Language whose plural rule picks the form: English when the table is missing. */
    private var rule = "en"

    private fun table(tag: String): Properties? =
        Strings::class.java.getResourceAsStream("/strings/$tag.properties")?.use { s ->
            Properties().apply { load(s.reader(Charsets.UTF_8)) }
        }

    /** A language with no table falls back to English key by key. */
    fun load(tag: String) {
        cur = table(tag) ?: en
        rule = if (cur === en) "en" else tag
        lang = tag
    }

    private fun text(name: String): String = cur.getProperty(name) ?: en.getProperty(name) ?: name

    /** Android-style: format only when args are given. */
    private fun format(s: String, args: Array<out Any?>): String =
        if (args.isEmpty()) s else String.format(Locale.forLanguageTag(lang), s, *args)

    fun get(id: Int, vararg args: Any?): String =
        format(text(R.stringNames[id]), args)

    fun plural(id: Int, count: Int, vararg args: Any?): String {
        val name = R.pluralNames[id - 100000]
        val s = cur.getProperty("$name.${quantity(rule, count)}")
            ?: en.getProperty("$name.${quantity("en", count)}") ?: name
        return format(s, args)
    }

    /** CLDR cardinal form for an integer count, by the language of the loaded table. */
    private fun quantity(tag: String, n: Int): String {
        val m10 = n % 10
        val m100 = n % 100
        return when (tag) {
            "ru", "uk" -> when {
                m10 == 1 && m100 != 11 -> "one"
                m10 in 2..4 && m100 !in 12..14 -> "few"
                else -> "many"
            }
            "pl" -> when {
                n == 1 -> "one"
                m10 in 2..4 && m100 !in 12..14 -> "few"
                else -> "many"
            }
            "ro" -> when {
                n == 1 -> "one"
                n == 0 || m100 in 1..19 -> "few"
                else -> "other"
            }
            "he" -> when (n) { 1 -> "one"; 2 -> "two"; else -> "other" }
            "zh" -> "other"
            // Whole millions take "many" in the Romance languages; French and Portuguese count 0 as one.
            "fr", "pt", "es", "it" -> when {
                n == 1 || (n == 0 && (tag == "fr" || tag == "pt")) -> "one"
                n != 0 && n % 1_000_000 == 0 -> "many"
                else -> "other"
            }
            "hy" -> if (n == 0 || n == 1) "one" else "other"
            else -> if (n == 1) "one" else "other"
        }
    }
}
