/*
 * Exercises DtcDb over the shipped assets/dtc JSON tables: titles built from table rows in the
 * asked language with English fallback, brand detection from VIN prefixes and rows that count only
 * for their brand, family titles and severities for codes with no row, and a check that every
 * language dictionary mirrors the English one. DtcDb.init runs in the initializer, so the tables
 * are loaded before any test asks for a code.
 */
package obd

import android.content.Context
import com.allelio.app.AppLocale
import com.allelio.app.obd.DtcDb
import com.allelio.app.obd.DtcInfo
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** DtcDb over the shipped assets/dtc tables: assembled titles, languages, brand rows and code families. */
class DtcDbTest {
    /**
     * JUnit builds a new instance for each test method, so init runs before every test.
     */
    init { DtcDb.init(Context()) }

    @Test fun `table rows assemble titles in the asked language, English for the rest`() {
        assertEquals(DtcInfo("P0301", "Cylinder 1 misfire detected", 3,
            "Worn spark plug, ignition coil or injector of this cylinder", true), DtcDb.info("P0301", "en"))
        // The title has two parts joined by an em dash; in Russian both parts are translated.
        assertEquals("O2 sensor (bank 1, sensor 1) — circuit malfunction", DtcDb.info("P0130", "en").title)
        assertEquals("Лямбда-зонд (ряд 1, датчик 1) — неисправность цепи", DtcDb.info("P0130", "ru").title)
        // Japanese lacks this wording, so the English title comes back.
        assertEquals("Fuel mixture (bank 1) — too lean", DtcDb.info("P0171", "ja").title)
        assertEquals("Lost communication with ECM/PCM", DtcDb.info("U0100", "en").title)
    }

    @Test fun `brand rows apply only to their brand, found by the VIN prefix`() {
        assertEquals("mercedes", DtcDb.brandOf("WDD2040481A418273"))
        // Prefix matching ignores case; an unknown prefix gives null.
        assertEquals("toyota", DtcDb.brandOf("jtdkb20u"))
        assertNull(DtcDb.brandOf("XTA21099"))
        assertEquals("Volkswagen", DtcDb.brandName("vw")); assertEquals("Lada", DtcDb.brandName("lada"))
        val mb = DtcDb.info("P1570", "en", "mercedes")
        // A row kept for mercedes is known and names the brand in full.
        assertEquals(true to "Mercedes-Benz", mb.known to mb.brand)
        // Under vw the same code has no row, so it gets its family title, severity 2, an empty
        // cause and known false.
        assertEquals(DtcInfo("P1570", "Vehicle speed, idle control and auxiliary inputs (manufacturer-specific)", 2, "", false),
            DtcDb.info("P1570", "en", "vw"))
    }

    @Test fun `unknown codes get their family and severity`() {
        // Returns title and severity for a code that has no row, optionally with diesel set.
        fun fam(code: String, diesel: Boolean = false) = DtcDb.info(code, "en", diesel = diesel).let { it.title to it.severity }
        assertEquals("Fuel and air metering (manufacturer-specific)" to 2, fam("P3012"))
        assertEquals("Auxiliary emission controls" to 2, fam("P3400"))
        assertEquals("Ignition system or misfire" to 3, fam("P0351"))
        // With diesel set, P0351 loses the ignition family and gets the generic powertrain title,
        // still at severity 3.
        assertEquals("Powertrain (manufacturer-specific)" to 3, fam("P0351", diesel = true))
        assertEquals("Network communication" to 2, fam("U0401"))
        // Family titles are translated as well.
        assertEquals("Кузов (код производителя)", DtcDb.info("B1234", "ru").title)
    }

    @Test fun `every dictionary has the English sections, keys and placeholders`() {
        fun read(f: File) = Json.parseToJsonElement(f.readText()).jsonObject
        // Collects {name} placeholders in sorted order, so a translation may place them
        // differently without failing.
        fun marks(e: JsonElement) = Regex("""\{\w+\}""").findAll(e.jsonPrimitive.content).map { it.value }.sorted().toList()
        val dir = File(DtcDb::class.java.getResource("/assets/dtc")!!.toURI())
        val en = read(File(dir, "en.json"))
        // Every file but codes.json counts as a dictionary, en.json included, which is thus
        // compared with itself.
        val dicts = dir.listFiles()!!.filter { it.name != "codes.json" }
        // Each language AppLocale offers must have its own dictionary file.
        assertTrue(AppLocale.languages.all { (tag, _) -> dicts.any { it.name == "$tag.json" } }, "$dicts")
        for (f in dicts) {
            val d = read(f)
            assertEquals(en.keys, d.keys, f.name)
            for ((sec, words) in en) {
                // A top-level string section must keep the English placeholders; an object section
                // must have the same keys, each with the same placeholders.
                if (words is JsonPrimitive) { assertEquals(marks(words), marks(d[sec]!!), "${f.name} $sec"); continue }
                val got = d[sec]!!.jsonObject
                assertEquals(words.jsonObject.keys, got.keys, "${f.name} $sec")
                for ((k, w) in words.jsonObject) assertEquals(marks(w), marks(got[k]!!), "${f.name} $sec.$k")
            }
        }
    }
}
