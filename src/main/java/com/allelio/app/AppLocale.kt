package com.allelio.app

import android.app.Activity
import android.content.Context
import com.allelio.desktop.Desk
import com.allelio.desktop.Strings
import java.io.File
import java.util.Locale

/** In-app language override, stored in a small file under the app data directory.
 *  Falls back to the system language when it is offered, else English.
 */
object AppLocale {
    /** Languages offered in the picker: (code, native name). */
    val languages: List<Pair<String, String>> = listOf(
        "en" to "English",
        "ru" to "Русский",
        "ro" to "Română",
        "uk" to "Українська",
        "de" to "Deutsch",
        "fr" to "Français",
        "es" to "Español",
        "it" to "Italiano",
        "pt" to "Português",
        "pl" to "Polski",
        "tr" to "Türkçe",
        "bg" to "Български",
        "ka" to "ქართული",
        "hy" to "Հայերեն",
        "he" to "עברית",
        "zh" to "中文"
    )

    // The chosen language is read synchronously from this file.
    private val file get() = File(Desk.dataDir, "lang.txt")
    fun current(ctx: Context): String = stored()

    /**
     * A missing or unreadable file yields an empty string, which effective() treats as no
     * override; trim drops any trailing newline.
     */
    private fun stored(): String = try { file.readText().trim() } catch (_: Exception) { "" }

    /** Effective language: stored override, else the system language when we ship it, else English. */
    fun effective(): String {
        val s = stored(); if (s.isNotEmpty()) return s
        // Captured once when AppLocale is first used, so the Locale.setDefault call in apply()
        // never feeds back into it.
        val sys = systemLang
        // A system language not offered falls back, e.g. "ja" gives "en".
        return if (languages.any { it.first == sys }) sys else "en"
    }

    /** System device language (2-letter), mapped from the legacy Hebrew code if needed. */
    private val systemLang: String = Locale.getDefault().language.let { if (it == "iw") "he" else it }

    /** Apply the effective language. */
    fun apply() {
        val tag = effective()
        Strings.load(tag)
        Locale.setDefault(Locale.forLanguageTag(tag))
        // Strings and Locale get "he"; only Lang.code gets the legacy form.
        Lang.code = if (tag == "he") "iw" else tag     // "iw" = legacy code for Hebrew
    }

    /** Store the chosen language, apply it and notify the listener. */
    fun set(activity: Activity, tag: String) {
        // If the write fails, apply() re-reads the old value, so tag is not applied.
        try { file.writeText(tag) } catch (_: Exception) {}    // effective() reads this first
        apply()
        // Runs after apply(), so the listener sees the loaded strings.
        onChanged()
    }

    /** Invoked after the language changes. */
    var onChanged: () -> Unit = {}
}
