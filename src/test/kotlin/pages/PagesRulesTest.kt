/*
 * Checks the plain rules behind the pages: when a service falls due by distance or by time, what
 * makes a VIN valid, which verdict each battery voltage gets, and how CarFacts keeps its cache.
 * serviceDue yields a Triple of kilometres left, months left and a level, where 0 is not due, 1 is
 * soon and 2 is due. The CarFacts test runs against the facts service PagesEnv sets up. It reads
 * CarFacts' private cache folder by reflection and ages a saved file by hand to reach the
 * out-of-date case.
 */
package pages

import com.allelio.app.R
import com.allelio.app.ServiceItem
import com.allelio.app.battCharge
import com.allelio.app.battCrank
import com.allelio.app.battRest
import com.allelio.app.serviceDue
import com.allelio.app.vinValid
import com.allelio.app.obd.CarFacts
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the pages rest on. */
class PagesRulesTest {

    @Test fun `service is due by km or by months, soon within a tenth or a month`() {
        // The last service as epoch milliseconds at the start of 15 Jan 2024 in the system time
        // zone, the form lastTime takes.
        val last = LocalDate.of(2024, 1, 15).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val oil = ServiceItem("c", "oil", 15_000, 12, lastKm = 100_000, lastTime = last)
        val june = LocalDate.of(2024, 6, 1)
        // 100,000 + 15,000 − 110,000 leaves 5,000 km; the next date is 15 Jan 2025, seven whole
        // months after 1 June, so neither limit is near and the level is 0.
        assertEquals(Triple(5_000, 7, 0), serviceDue(oil, 110_000, june))
        // 1,400 km is under a tenth of the 15,000 km interval (1,500 km), so the level turns to
        // soon.
        assertEquals(1, serviceDue(oil, 113_600, june).third)             // 1,400 km left
        // At exactly 115,000 km nothing is left and the level is due.
        assertEquals(2, serviceDue(oil, 115_000, june).third)
        // With no current mileage only the date counts: 20 Dec is within a month of the due date.
        assertEquals(1, serviceDue(oil, null, LocalDate.of(2024, 12, 20)).third)   // due 15 Jan
        assertEquals(2, serviceDue(oil, null, LocalDate.of(2025, 1, 15)).third)
        // An item with no last mileage or time has nothing to count from, so both are null and it
        // is not due.
        assertEquals(Triple(null, null, 0), serviceDue(ServiceItem("c", "oil", 15_000, 12), 110_000, june))
        // A zero km interval leaves no kilometres to report even with a last mileage set.
        assertNull(serviceDue(ServiceItem("c", "brake", 0, 24, 100_000, last), 200_000, june).first)
    }

    @Test fun `vin is 17 letters or digits without I, O and Q`() {
        assertTrue(vinValid("WDD2040481A418273"))
        // Being one character short, holding an O, or holding a hyphen each make an otherwise
        // valid VIN fail.
        assertFalse(vinValid("WDD2040481A41827"))
        assertFalse(vinValid("WDD2040481A41827O"))
        assertFalse(vinValid("WDD2040481A-18273"))
    }

    @Test fun `battery verdicts follow the thresholds`() {
        // Each voltage picks the verdict string id of its band, from a full battery at rest down
        // to a flat one.
        assertEquals(listOf(R.string.batt_rest_full, R.string.batt_rest_ok, R.string.batt_rest_low, R.string.batt_rest_flat),
            listOf(12.7, 12.5, 12.1, 11.8).map { battRest(it)!!.first })
        assertNull(battRest(null))
        // A missing crank reading still yields a verdict, the no-crank one, so battCrank is used
        // without the null check the other two need.
        assertEquals(listOf(R.string.batt_crank_ok, R.string.batt_crank_weak, R.string.batt_crank_bad, R.string.batt_no_crank),
            listOf(10.2, 9.8, 9.0, null).map { battCrank(it).first })
        assertEquals(listOf(R.string.batt_ch_ok, R.string.batt_ch_low, R.string.batt_ch_none, R.string.batt_ch_high),
            listOf(14.2, 13.2, 12.5, 15.2).map { battCharge(it)!!.first })
        // The second part of the pair is a level; overcharging at 15.2 V gives 2.
        assertEquals(2, battCharge(15.2)!!.second)
        assertNull(battCharge(null))
    }

    @Test fun `car facts cache is kept a week unless pending, forced or out of date, and read offline`() {
        PagesEnv.factsApi()
        CarFacts.init(PagesEnv.app)
        // The cache folder is a private static field of CarFacts; reading it lets the test edit a
        // saved file directly.
        val dir = CarFacts::class.java.getDeclaredField("dir").apply { isAccessible = true }.get(null) as File
        fun get(force: Boolean = false) = CarFacts.fetch("eu", "Mercedes-Benz", "C-Class", 2010, "en", force)
        val a = get()!!
        assertEquals(1, a.recalls.size)
        // The pause makes any new fetch carry a later time, so an equal time proves the cache
        // answered.
        Thread.sleep(5)
        assertEquals(a.time, get()!!.time)                          // fresh: not asked again
        assertTrue(get(force = true)!!.time > a.time)
        val b = get()!!
        // Eight days old: asked again.
        val f = dir.listFiles()!!.first { it.readText().contains("\"time\":${b.time}") }
        // Moving the saved time back 8 × 86,400,000 ms makes the entry eight days old, past the
        // one-week limit.
        f.writeText(f.readText().replace("\"time\":${b.time}", "\"time\":${b.time - 8 * 86_400_000L}"))
        Thread.sleep(5)
        val c = get()!!
        assertTrue(c.time > b.time)
        // Pending at the service: asked again however fresh.
        val p = CarFacts.fetch("eu", "Dacia", "Logan", 0, "en")!!
        assertEquals(1, p.pending)
        Thread.sleep(5)
        assertTrue(CarFacts.fetch("eu", "Dacia", "Logan", 0, "en")!!.time > p.time)
        // Service gone: the saved facts, even forced; a car never saved has none.
        PagesEnv.factsApi(online = false)
        // Offline, even a forced fetch returns the saved facts with their old time.
        assertEquals(c.time, get(force = true)!!.time)
        assertNull(CarFacts.fetch("eu", "Volkswagen", "Polo", 0, "en"))
    }
}
