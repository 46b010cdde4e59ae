/*
 * Checks the desktop string tables through Strings and AppLocale. The tables are read from
 * /strings/<tag>.properties resources. The checks cover lookup by R id, Android-style formatting,
 * plural forms by each language's CLDR rule, matching keys and format arguments across all tables,
 * and English for a language with no table. Strings holds one loaded language at a time, so each
 * test loads what it needs and the @After hook reloads English for the next. user.home points at a
 * fresh temporary folder before the class runs, so any language AppLocale stores stays out of the
 * real home.
 */
package shell

import android.app.Activity
import com.allelio.app.AppLocale
import com.allelio.app.R
import com.allelio.desktop.Strings
import java.io.File
import java.util.Locale
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test

/** The string tables as the app reads them: by R id, per language, English as the fallback. */
class StringsTest {
    companion object {
        @BeforeClass @JvmStatic fun home() {
            System.setProperty("user.home", kotlin.io.path.createTempDirectory("allelio-shell").toString())
        }
    }

    @After fun english() = Strings.load("en")

    /**
     * A Reader is passed because Properties.load on an InputStream reads ISO-8859-1, which would
     * garble Cyrillic and other non-Latin text.
     */
    private fun table(tag: String) = Properties().apply {
        Strings::class.java.getResourceAsStream("/strings/$tag.properties")!!.use { load(it.reader(Charsets.UTF_8)) }
    }

    @Test fun chosenLanguageIsStoredAndApplied() {
        val activity = object : Activity() {}
        // The default locale is saved here and put back at the end, so whatever AppLocale sets
        // does not reach other tests.
        val locale = Locale.getDefault()
        AppLocale.set(activity, "ru")
        assertEquals("ru", AppLocale.current(activity))
        assertEquals("Ошибки", activity.getString(R.string.tab_errors))
        // Back to the system language: nothing stored, English where the system language has no table.
        AppLocale.set(activity, "")
        assertEquals("", AppLocale.current(activity))
        // The empty choice resolves to AppLocale.effective(), and Strings is reloaded in that
        // language.
        assertEquals(AppLocale.effective(), Strings.lang)
        Locale.setDefault(locale)
    }

    @Test fun textByIdInEnglishAndRussian() {
        Strings.load("en")
        assertEquals("Errors", Strings.get(R.string.tab_errors))
        Strings.load("ru")
        assertEquals("ru", Strings.lang)
        assertEquals("Ошибки", Strings.get(R.string.tab_errors))
    }

    @Test fun formatsAndroidStyleArgumentsOnlyWhenGiven() {
        Strings.load("en")
        // Positional arguments fill in order: 2 and 1 land in the stored and pending slots.
        assertEquals("Stored: 2 · Pending: 1", Strings.get(R.string.codes_summary, 2, 1))
        assertEquals("Car 3", Strings.get(R.string.car_n, 3))
        assertEquals("23% fail the inspection", Strings.get(R.string.cf_mot_fail, 23))
        // Without arguments the text is taken as it stands: a lone % stays.
        assertEquals("%", Strings.get(R.string.u_pct))
        // ecu_title has no placeholder; one caller passes a count anyway.
        assertEquals("Control units", Strings.get(R.string.ecu_title, 4))
    }

    @Test fun pluralFollowsEachLanguagesCldrRule() {
        Strings.load("ru")
        // The count goes in twice: once to choose the form and once as the format argument.
        val n = { c: Int -> Strings.plural(R.plurals.n_errors, c, c) }
        assertEquals("Найдена 1 ошибка", n(1))
        assertEquals("Найдено 3 ошибки", n(3))
        assertEquals("Найдено 5 ошибок", n(5))
        assertEquals("Найдено 11 ошибок", n(11))
        // 21 ends in 1 but not in 11, so Russian takes the one form again; 11 took the many form
        // above.
        assertEquals("Найдена 21 ошибка", n(21))
        assertEquals("Найдено 24 ошибки", n(24))
        Strings.load("en")
        assertEquals("1 error found", Strings.plural(R.plurals.n_errors, 1, 1))
        assertEquals("2 errors found", Strings.plural(R.plurals.n_errors, 2, 2))
        // One case per rule: (language, count, the form its table must give).
        for ((lang, c, form) in listOf(Triple("uk", 22, "few"), Triple("pl", 21, "many"), Triple("ro", 101, "few"),
            Triple("he", 2, "two"), Triple("fr", 0, "one"), Triple("es", 1_000_000, "many"), Triple("hy", 0, "one"),
            Triple("zh", 1, "other"))) {
            Strings.load(lang)
            val text = table(lang).getProperty("n_errors.$form")
            // The expected text formats the table's own form with the language's locale, so the
            // digits and grouping of 1,000,000 agree with what plural gives.
            assertEquals(String.format(Locale.forLanguageTag(lang), text, c), Strings.plural(R.plurals.n_errors, c, c), "$lang $c")
        }
    }

    @Test fun everyTableHasTheEnglishKeysAndFormatArguments() {
        // Matches a Java format specifier with an optional position, flags, width, precision and
        // conversion, such as %1$d or %.1f.
        val spec = Regex("""%(\d+\$)?[-#+ 0,(]*\d*(\.\d+)?[a-zA-Z%]""")
        // Sorting compares the specifiers with repeats kept but not their order, so a translation
        // may move them.
        fun args(s: String) = spec.findAll(s).map { it.value }.sorted().toList()
        val en = table("en")
        // The folder is listed through File, which needs the resources unpacked as a directory
        // rather than packed inside a jar.
        val tags = File(Strings::class.java.getResource("/strings")!!.toURI()).list()!!.map { it.substringBefore(".properties") }
        assertTrue(AppLocale.languages.all { it.first in tags }, "$tags")
        for (tag in tags) {
            val t = table(tag)
            // Plural forms differ by language: n_errors.one/few/… all stand for the name n_errors.
            assertEquals(en.stringPropertyNames().map { it.substringBefore('.') }.toSet(),
                t.stringPropertyNames().map { it.substringBefore('.') }.toSet(), tag)
            for (k in t.stringPropertyNames())
                // A plural form English lacks, such as n_errors.few, is checked against
                // n_errors.other.
                assertEquals(args(en.getProperty(k) ?: en.getProperty("n_errors.other")), args(t.getProperty(k)), "$tag $k")
        }
    }

    @Test fun languageWithoutTableFallsBackToEnglish() {
        // No table for ja: the language is still recorded as ja, yet every text, plurals included,
        // comes from English.
        Strings.load("ja")
        assertEquals("ja", Strings.lang)
        assertEquals("Errors", Strings.get(R.string.tab_errors))
        assertEquals("1 error found", Strings.plural(R.plurals.n_errors, 1, 1))
    }
}
