/*
 * Drives each page composable under a compose test rule and checks both the screen and the
 * ObdViewModel state behind it. Pages are shown through show, which supplies PagesEnv.app as the
 * local context inside a scrollable column; the click, type, count and wait helpers find nodes by
 * the text Strings produces. Tests that need a live car share one lazily connected demo view model
 * that is disconnected after the class, while the service and car facts tests build their own. The
 * car facts and VIN tests first point the facts lookup at the local server through
 * PagesEnv.factsApi.
 */
package pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.allelio.app.*
import com.allelio.app.obd.Mode06
import com.allelio.desktop.Strings
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Each page's job on screen, through its composables, with the demo car and the car facts stand-in. */
class PagesJobsTest {
    /**
     * The rule is created per test, and setContent may be called once per rule, so each test calls
     * show only once.
     */
    @get:Rule val rule = createComposeRule()

    companion object {
        /** One view model connected to the demo car, shared by the tests that need a car. */
        val demo: ObdViewModel by lazy {
            ObdViewModel(PagesEnv.app).apply {
                connectDemo()
                // Polls every 50 ms, for up to 30 s, until the link is connected and a first scan
                // has set lastScan, so tests start with data.
                runBlocking { withTimeout(30_000) { while (conn != ConnState.CONNECTED || lastScan == 0L) delay(50) } }
            }
        }
        // Runs once after every test; reading demo here also creates and connects it if no test
        // did.
        @AfterClass @JvmStatic fun stop() = demo.disconnect()
    }

    private fun s(id: Int, vararg a: Any) = Strings.get(id, *a)
    /**
     * The column scrolls, so nodes below the fold exist and can be reached by performScrollTo.
     */
    private fun show(page: @Composable ColumnScope.() -> Unit) = rule.setContent {
        CompositionLocalProvider(LocalContext provides PagesEnv.app) {
            Column(Modifier.verticalScroll(rememberScrollState()), content = page)
        }
    }
    /**
     * Scrolls before clicking so nodes below the fold can be clicked; i picks among nodes with the
     * same text.
     */
    private fun click(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].performScrollTo().performClick()
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    /**
     * Polls up to 20 s for at least one node with the text, for content that arrives
     * asynchronously.
     */
    private fun waitText(text: String) = rule.waitUntil(20_000) { count(text) > 0 }
    /**
     * With dialog set, only a text field inside a dialog is matched, so a field on the page cannot
     * clash with it.
     */
    private fun type(text: String, dialog: Boolean = false) =
        rule.onNode(hasSetTextAction().let { if (dialog) it and hasAnyAncestor(isDialog()) else it }).performTextReplacement(text)
    /**
     * filterToOne fails unless exactly one Save node sits inside a dialog.
     */
    private fun save() = rule.onAllNodesWithText(s(R.string.save)).filterToOne(hasAnyAncestor(isDialog())).performClick()

    @Test fun `service sets the odometer, marks an item done and changes its interval`() {
        // A fresh car has no odometer, so the page first asks for one.
        val vm = ObdViewModel(PagesEnv.app).apply { addCar("Test") }
        show { ServicePage(vm) }
        rule.onNodeWithText(s(R.string.svc_need_odo)).assertExists()
        click(s(R.string.svc_odo_set)); type("120000", dialog = true); save()
        rule.waitForIdle()
        val car = vm.activeCar!!
        assertEquals(120_000, vm.odometer(car))
        click(s(R.string.svc_done))                      // the first item: oil
        rule.waitForIdle()
        assertEquals(120_000, vm.services(car).first { it.kind == "oil" }.lastKm)
        // Oil has a 15000 km interval and was done at 120000, so 15000 km are left.
        rule.onAllNodesWithText(s(R.string.svc_left_km, num(15_000.0, 0) + " " + s(R.string.u_km)), substring = true)[0].assertExists()
        click(s(R.string.svc_every_km, num(15_000.0, 0) + " " + s(R.string.u_km)))
        type("10000", dialog = true); save()
        rule.waitForIdle()
        // Only the km interval changes; the month interval stays at 12.
        assertEquals(10_000 to 12, vm.services(car).first { it.kind == "oil" }.let { it.everyKm to it.everyMonths })
    }

    @Test fun `performance arms the timer while shown and lists last, best and history of this car`() {
        val vm = demo
        // Two runs belong to the demo car and one to another car.
        vm.update { it.copy(perf = listOf(PerfRun(1000, "demo", 5.0, 9.0, 4.0, 16.0, 140.0),
            PerfRun(2000, "demo", 4.8, 9.4, 4.6), PerfRun(3000, "other", 3.0))) }
        var shown by mutableStateOf(true)
        show { if (shown) PerfPage(vm) }
        rule.waitForIdle()
        assertTrue(vm.accelOn)
        // Exactly one of the three status texts shows, whatever the timer's state is.
        assertTrue(count(s(R.string.perf_stop_first)) + count(s(R.string.perf_ready)) + count(s(R.string.perf_running)) == 1)
        val sec = { v: Double -> num(v, 2) + " " + s(R.string.u_s) }
        // 4.8 shows twice, as the latest run's 0-60 and as the best 0-60 (4.8 < 5.0).
        assertEquals(2, count(sec(4.8)))                 // last and best 0-60
        assertEquals(1, count(sec(9.0)))                 // best 0-100, from the older run
        assertEquals(0, count(sec(3.0)))                 // another car's run
        click(s(R.string.perf_clear))
        rule.waitForIdle()
        // Clearing removes only this car's runs.
        assertEquals(listOf("other"), vm.data.perf.map { it.carId })
        shown = false
        rule.waitForIdle()
        // Taking PerfPage out of the composition disarms the timer.
        assertFalse(vm.accelOn)
    }

    @Test fun `battery test runs its phases on the live voltage and gives the verdicts`() {
        val vm = demo
        show { BatteryPage(vm) }
        click(s(R.string.batt_start))
        waitText(s(R.string.batt_idle))                  // the demo engine runs, so the test goes to RUNNING
        // The phases run on live voltage, so up to 30 s are allowed for them to finish.
        rule.waitUntil(30_000) { vm.battPhase == ObdViewModel.BattPhase.DONE }
        val v = vm.battVerdict!!
        rule.onNodeWithText(s(R.string.batt_charge)).assertExists()
        // The expected texts come from battCharge and battCrank applied to the verdict the run
        // produced.
        rule.onAllNodesWithText(s(battCharge(v.charge)!!.first))[0].assertExists()
        rule.onAllNodesWithText(s(battCrank(v.crank).first))[0].assertExists()
    }

    @Test fun `mode 06 reads the results with limits, pass or fail and misfires per cylinder`() {
        val vm = demo
        show { TestsPage(vm) }
        click(s(R.string.m6_read))
        // Waits both for results and for the read to end before checking the screen.
        rule.waitUntil(20_000) { vm.tests != null && !vm.testsBusy }
        val list = vm.tests!!
        waitText(s(R.string.m6_ok_n, list.count { it.passed }, list.size))
        val r = list.first()
        // Limits are shown through the record's own text function.
        rule.onAllNodesWithText(s(R.string.m6_limits, r.text(r.min), r.text(r.max)))[0].assertExists()
        // A fail label shows exactly when some result failed.
        assertEquals(list.any { !it.passed }, count(s(R.string.m6_fail)) > 0)
        Mode06.misfires(list).forEach { (cyl, n) ->
            rule.onAllNodesWithText(s(R.string.m6_cyl_n, cyl))[0].assertExists()
            rule.onAllNodesWithText(s(R.string.m6_misfire_val, n.first, n.second))[0].assertExists()
        }
    }

    @Test fun `car facts show the picked car, follow the region and find a car by search`() {
        PagesEnv.factsApi()
        // The page reads this target once and then clears it.
        CarFactsTarget.make = "Mercedes-Benz"; CarFactsTarget.model = "C-Class (W204)"; CarFactsTarget.year = 2010
        val vm = ObdViewModel(PagesEnv.app)
        show { CarFactsPage(vm) }
        waitText("Steering")                             // EU recall for 2010
        rule.onNodeWithText(s(R.string.cf_mot_fail, 26)).assertExists()
        assertEquals("", CarFactsTarget.make)           // taken once
        // Switching the region to US brings the US recalls.
        click(s(R.string.cf_region_us))
        waitText("Electrical system")
        // The query f150 finds Ford F-150, and picking it loads its own recalls.
        type("f150")
        waitText("Ford F-150")
        click("Ford F-150")
        waitText("Seat belts")
    }

    @Test fun `vin page rejects an invalid vin, reads one from the car and decodes it with its facts`() {
        PagesEnv.factsApi()
        val vm = demo
        show { VinCheckPage(vm) {} }
        // Nine characters: the page reports the length, and the check button has no click action.
        type("WDD204048")
        rule.onNodeWithText(s(R.string.vin_bad, 9)).assertExists()
        rule.onNodeWithText(s(R.string.vin_check)).assertHasNoClickAction()
        click(s(R.string.vin_read))
        // The VIN read from the demo car fills the field.
        waitText(vm.vin)
        assertTrue(vinValid(vm.vin))
        waitText("Mercedes-Benz")
        waitText(s(R.string.cf_recalls_n, 3))            // no year from a European VIN: two EU and one US recall
    }
}
