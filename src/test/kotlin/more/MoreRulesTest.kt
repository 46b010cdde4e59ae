/*
 * Checks the pure rules behind the More pages against fixed inputs: unit conversion and unit
 * labels driven by a Settings value, local VIN decoding and its enrichment from ECU answers,
 * online decoding and its merge with local data, and the HTML report. The app context and the demo
 * view model come from MoreEnv. Expected labels are built through Strings, so the assertions
 * follow the string table's wording rather than literal text.
 */
package more

import com.allelio.app.*
import com.allelio.app.obd.CarIdent
import com.allelio.app.obd.Kind
import com.allelio.app.obd.VinInfo
import com.allelio.desktop.Strings
import java.io.File
import java.net.URI
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the More pages rest on: unit conversion, VIN decode and merge, the HTML report. */
class MoreRulesTest {
    private val ctx = MoreEnv.app
    /**
     * Formats a string id with arguments from the same Strings table the pages use, so expected
     * labels match whatever that table holds.
     */
    private fun s(id: Int, vararg a: Any) = Strings.get(id, *a)

    @Test fun `units convert and name speed, distance, temperature and economy by the settings`() {
        val metric = Settings(); val us = Settings(miles = true, fahrenheit = true, kmPerL = true)
        // 100 km/h × 0.621371 = 62.1371 mph with miles set; the metric default Settings leaves the
        // value as it is.
        assertEquals(62.1371, convert(Kind.SPEED, 100.0, us), 1e-4)
        assertEquals(100.0, convert(Kind.SPEED, 100.0, metric))
        // 100 °C × 9/5 + 32 = 212 °F.
        assertEquals(212.0, convert(Kind.TEMP, 100.0, us))
        assertEquals(3000.0, convert(Kind.RPM, 3000.0, us))          // other kinds stay as read
        assertEquals(listOf(R.string.u_mph, R.string.u_f, R.string.u_mi).map(::s),
            listOf(Kind.SPEED, Kind.TEMP, Kind.DIST).map { unitOf(ctx, it, us) })
        assertEquals(s(R.string.u_kmh), unitOf(ctx, Kind.SPEED, metric))
        // distance pairs a number formatted by num to one decimal with the unit label: 10 km ×
        // 0.621371 = 6.21371 mi.
        assertEquals(num(6.21371, 1) to s(R.string.u_mi), distance(ctx, 10.0, us))
        // 5 of fuel over 100 km gives 100 / 5 = 20.0 km per litre with kmPerL set, and 5 / 100 ×
        // 100 = 5.0 per 100 km in metric.
        assertEquals(num(20.0, 1) to s(R.string.u_kmpl), economy(ctx, 5.0, 100.0, us))
        assertEquals(num(5.0, 1) to s(R.string.u_l100), economy(ctx, 5.0, 100.0, metric))
        // A null result means no economy figure; it comes for 0.04 km of distance and for zero
        // fuel.
        assertNull(economy(ctx, 5.0, 0.04, metric))                  // under 50 m
        assertNull(economy(ctx, 0.0, 100.0, metric))
    }

    @Test fun `vin decode gives maker, model, body, size, year and country`() {
        // The European VIN yields make, model and country but an empty year, and time is set to a
        // positive value.
        CarIdent.fromVin("WDD2040481A418273").let {                  // the demo car
            assertEquals(listOf("Mercedes-Benz", "C-Class (W204)", "", "DE"), listOf(it.make, it.model, it.year, it.country))
            assertTrue(it.time > 0)
        }
        CarIdent.fromVin("WDF6396031A123456").let {
            // The van VIN also yields a body type and a wheelbase string of two numbers joined by
            // a pipe.
            assertEquals(listOf("Vito (W639)", "van", "3200|4993"), listOf(it.model, it.body, it.wheelbase))
        }
        // Tenth character F reads as 2015 only because the make is passed; with a null make this
        // VIN gets an empty year.
        assertEquals("2015", CarIdent.year("WVWZZZAUZFW386752", "Volkswagen"))
        assertEquals("", CarIdent.year("WVWZZZAUZFW386752", null))            // outside North America only known makes
        // Tenth character 3 with a digit, 2, in position 7 maps to 2003 rather than 2033.
        assertEquals("2003", CarIdent.year("1HGCM82633A004352", "Honda"))       // digit in position 7: older cycle
        // name joins make and model with a space.
        assertEquals("Mercedes-Benz GLK (X204)", VinInfo.name("WDC2049821F123456"))
        assertEquals("Mercedes-Benz C-Class (W204)", VinInfo.name("WDD2040481A418273"))
        // An unrecognised two-character input gives no make.
        assertNull(VinInfo.make("ZZ"))
    }

    @Test fun `ecu data adds part number, engine, fuel and obd standard`() {
        // The calibration id arrives twice but is kept once, the names are joined with a space
        // after the first one's leading dash is dropped, and the number 6 becomes EOBD; engine,
        // displacement and fuel are filled although no ECU argument states them.
        val s = CarIdent.withEcu(CarIdent.fromVin("WDD2040481A418273"), listOf("2711530379", "2711530379"),
            listOf("-ECM", "EngineControl"), null, null, 6, null)
        assertEquals(listOf("A 271 153 03 79", "M271", "1796", "petrol", "EOBD", "2711530379", "ECM EngineControl"),
            listOf(s.ecuPart, s.engine, s.displacement, s.fuel, s.obdStd, s.calibration, s.ecuName))
        // the fuel reported by the ECU wins over the engine table; compression ignition means diesel
        assertEquals("lpg", CarIdent.withEcu(s, emptyList(), emptyList(), null, 5, null, null).fuel)
        // A blank CarSpec with only the last argument true ends up diesel, just as the number 5
        // above gives lpg.
        assertEquals("diesel", CarIdent.withEcu(CarSpec(), emptyList(), emptyList(), null, null, null, true).fuel)
    }

    @Test fun `online decode reads the vPIC stand-in and merge keeps local fields except the year`() {
        // Prepares the decode server that the online calls below use.
        MoreEnv.vpicApi()
        val o = CarIdent.online("WVWZZZAUZFW386752")!!
        // Engine code and layout are joined with a middle dot, and power is two numbers joined by
        // a pipe.
        assertEquals(listOf("Volkswagen", "Golf VII", "2015", "CJZA · R4", "1197", "petrol", "105|77", "Manual/Standard 6-sp"),
            listOf(o.make, o.model, o.year, o.engine, o.displacement, o.fuel, o.power, o.gearbox))
        assertEquals("hybrid", CarIdent.online("JTDKB20U683123456")!!.fuel)    // HEV before the gasoline primary fuel
        // An input too short to be a VIN gives null instead of an empty spec.
        assertNull(CarIdent.online("XXX"))                                   // nothing decoded
        // merge keeps non-empty local fields (make VW, fuel diesel), fills empty ones (model,
        // displacement) from the online spec, lets the online year 2015 replace the local 2014,
        // and flags the result online.
        val m = CarIdent.merge(CarSpec(make = "VW", year = "2014", fuel = "diesel"), o)
        assertEquals(listOf("VW", "Golf VII", "2015", "diesel", "1197"), listOf(m.make, m.model, m.year, m.fuel, m.displacement))
        assertTrue(m.online)
        // With no online result the local spec comes back equal to the input and not flagged.
        assertEquals(CarSpec(make = "VW"), CarIdent.merge(CarSpec(make = "VW"), null))
        // Nothing answers on port 9 of loopback, so the request fails and readCarSpecOnline yields
        // null rather than throwing.
        System.setProperty("allelio.vpicApi", "http://127.0.0.1:9")
        assertNull(readCarSpecOnline("WVWZZZAUZFW386752"))                   // no server
    }

    @Test fun `report holds car, vin, codes, readiness and live data, escapes html and is listed`() {
        val vm = MoreEnv.demo
        // The name holds < and &, so the report must carry it escaped as A&lt;B &amp; C.
        vm.renameCar(vm.activeCar!!.id, "A<B & C")
        val f = Exporter.report(ctx, vm)!!
        // The 8-digit and 4-digit groups depend on the clock, hence a pattern instead of a fixed
        // name.
        assertTrue(Regex("AlleLio_report_\\d{8}_\\d{4}\\.html").matches(f.name))
        assertEquals("text/html", f.mime)
        val file = File(URI(f.uri))
        // The report is written to Downloads/AlleLio under the user.home property.
        assertEquals(File(File(System.getProperty("user.home"), "Downloads"), "AlleLio"), file.parentFile)
        val html = file.readText()
        listOf("<h1>" + s(R.string.report_title), "A&lt;B &amp; C", "VIN: " + vm.vin,
            s(R.string.tab_stored) + " (" + vm.stored.size + ")", s(R.string.tab_pending) + " (" + vm.pending.size + ")",
            s(R.string.readiness), s(R.string.report_live), s(R.string.pid_rpm) + ": ", s(R.string.report_footer)).forEach {
            assertTrue(it in html, it)
        }
        // Each stored code must appear as the full text of a div.
        vm.stored.forEach { assertTrue(">" + it.code + "</div>" in html, it.code) }
        // stored codes come before pending ones, under their own heading
        assertTrue(html.indexOf(s(R.string.tab_stored)) < html.indexOf(s(R.string.tab_pending)))
        // The report joins the data's file list asynchronously, so the test polls every 20 ms for
        // up to 5 s.
        runBlocking { withTimeout(5_000) { while (f !in vm.data.files) delay(20) } }
    }
}
