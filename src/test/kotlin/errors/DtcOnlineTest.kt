/*
 * Checks how DtcOnline.parse picks one entry per code from a JSON document, and how fetch uses a
 * cache file for each language. The companion starts the shared DTC API script through TestEnv and
 * initialises DtcOnline with TestEnv.app before any test runs. All three tests therefore share one
 * data folder and the cache files under dir/dtc_online. parse is tested on an inline document.
 * fetch is tested first against the script, then against a cache file written by hand.
 */
package errors

import com.allelio.app.obd.DtcOnline
import com.allelio.app.obd.OnlineDtc
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.junit.BeforeClass
import org.junit.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** DtcOnline.parse rules, and fetch against the stand-in server (stubs/dtc_api.py) with its file cache. */
class DtcOnlineTest {
    companion object {
        /**
         * Reading TestEnv.dir initialises TestEnv, which sets user.home to its temporary folder.
         */
        val dir = TestEnv.dir

        @BeforeClass @JvmStatic fun start() {
            // The script is started and its URL property set before DtcOnline.init is called.
            TestEnv.startApi()
            DtcOnline.init(TestEnv.app)
        }
    }

    /**
     * Builds one entry with a fixed descr, the source key "w" and the language "en". Only the
     * scope and the title vary.
     */
    private fun entry(scope: String, title: String) =
        """{"scope":"$scope","title":"$title","descr":"d","src":"w","lang":"en"}"""

    @Test fun `parse takes the brand entry over the generic one and reads its fields`() {
        val text = """{"sources":{"w":{"name":"Wiki","license":"CC BY"},"own":{"name":"Club","license":"own"}},"codes":{
            "P0171":{"entries":[${entry("", "generic")},${entry("bmw", "bmw")},
              {"scope":"mercedes","title":"mb","src":"own","lang":"ru","auto":true,"causes":[{"t":"hose","p":"high"},{"t":"","p":"low"}],
               "symptoms":["idle"],"flags":{"limp_mode_possible":true},"repair":{"estimated_cost_eur":[60.9,250]}}]},
            "P0300":{"entries":[${entry("bmw", "only bmw")}]}}}"""
        // Traced for brand "mercedes": the mercedes entry wins over the generic and bmw entries.
        // Its missing descr becomes "". The cause with an empty "t" is dropped, and the cost 60.9
        // becomes 60. Its source key "own" becomes just "Club", while key "w" becomes "Wiki (CC
        // BY)".
        val mb = DtcOnline.parse(text, "mercedes")
        assertEquals(OnlineDtc("P0171", "mercedes", "mb", "", listOf("hose" to "high"), listOf("idle"),
            limp = true, costMin = 60, costMax = 250, auto = true, lang = "ru", source = "Club"), mb["P0171"])
        // No entry for the brand: the generic one; a code with only another brand's entry is left out.
        assertEquals("generic", DtcOnline.parse(text, "vw")["P0171"]!!.title)
        // With no brand, P0300 has only a bmw entry, so it is left out of the result.
        assertNull(DtcOnline.parse(text, null)["P0300"])
        assertEquals("Wiki (CC BY)", DtcOnline.parse(text, null)["P0171"]!!.source)
    }

    @Test fun `fetch returns the stand-in's entries and caches unknown codes as dash`() {
        // P9999 is a code the script does not know, so it is missing from the result keys checked
        // next.
        val got = DtcOnline.fetch(listOf("P0171", "P0301", "P9999"), "mercedes", "ru")
        assertEquals(setOf("P0171", "P0301"), got.keys)
        assertEquals("mercedes", got["P0171"]!!.scope)
        assertEquals("Бедная смесь (ряд 1), Mercedes-Benz", got["P0171"]!!.title)
        assertEquals("MB Club notes", got["P0171"]!!.source)
        assertEquals("", got["P0301"]!!.scope)
        // The unknown code is still cached, with scope "-". The ru.json file stores it under the
        // key "mercedes|P9999", that is, brand, a bar and the code.
        assertEquals("-", DtcOnline.cached("P9999", "mercedes", "ru")!!.scope)
        assertTrue(File(dir, "dtc_online/ru.json").readText().contains("mercedes|P9999"))
    }

    @Test fun `fetch reuses cached entries by age and language`() {
        val now = System.currentTimeMillis()
        val min = 60_000L; val day = 86_400_000L
        // Each seeded entry has the key "|code", with no brand because the fetch below passes
        // null. Its title is "old" and its time lies age milliseconds in the past.
        fun old(code: String, lang: String, age: Long) = "|$code" to OnlineDtc(code, "", "old", lang = lang, time = now - age)
        // Written before "de" is first read, so the cache starts from it.
        val seed = mapOf(
            old("P0171", "en", 5 * min),   // other language, fresh: kept
            old("P0301", "en", 20 * min),  // other language, older than 10 minutes: asked again
            old("P0300", "de", 20 * day),  // same language within 30 days: kept
            old("P0420", "de", 31 * day),  // older than 30 days: asked again
        )
        // The seed is encoded with the same map serializer of String to OnlineDtc that the cache
        // file is read with.
        File(dir, "dtc_online/de.json").writeText(Json.encodeToString(MapSerializer(String.serializer(), OnlineDtc.serializer()), seed))
        val got = DtcOnline.fetch(listOf("P0171", "P0301", "P0300", "P0420"), null, "de")
        // "old" marks the two entries that were reused from the seed. The other two titles come
        // from the script.
        assertEquals(mapOf("P0171" to "old", "P0301" to "Cylinder 1 misfire detected", "P0300" to "old",
            "P0420" to "Catalyst efficiency below threshold (bank 1)"), got.mapValues { it.value.title })
    }
}
