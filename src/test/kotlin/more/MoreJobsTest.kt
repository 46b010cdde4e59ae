/*
 * Drives the More screen and its sub-pages through their composables. The shared pieces come from
 * MoreEnv: the demo view model, created once and reused by several tests, the ELM327 script that
 * wifi() connects to, and the vPIC script. Tests that change settings or the garage use fresh(), a
 * view model with its own empty temporary files folder. Content is composed with an Activity as
 * LocalContext, and the small helpers find nodes by text, role or dialog ancestry, scroll to them
 * and click them. Each wait polls the view model or the semantics tree with rule.waitUntil.
 */
package more

import android.app.Activity
import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.allelio.app.*
import com.allelio.desktop.Desk
import com.allelio.desktop.Strings
import java.io.File
import java.net.URI
import more.MoreEnv.waitConnected
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The More screen's jobs on screen, through its composables, with the demo car and the stand-ins. */
class MoreJobsTest {
    @get:Rule val rule = createComposeRule()

    /**
     * The Activity's files folder is MoreEnv.dir, and show provides this Activity as LocalContext.
     */
    private val ctx = object : Activity() { override val filesDir get() = MoreEnv.dir }
    private fun s(id: Int, vararg a: Any) = Strings.get(id, *a)
    /**
     * Each call makes a new temporary folder, so the view model starts with no cars, files or
     * changed settings.
     */
    private fun fresh() = ObdViewModel(object : Application() {
        override val filesDir = kotlin.io.path.createTempDirectory("allelio-more").toFile()
    })
    /**
     * Points the Wi-Fi settings at MoreEnv.elmPort, whose lazy value starts the ELM327 script on
     * first use. It then connects and blocks until the view model is connected and has a scan.
     */
    private fun wifi(vm: ObdViewModel = fresh()) = vm.apply {
        updateSettings { it.copy(wifiHost = "127.0.0.1", wifiPort = MoreEnv.elmPort) }
        connectWifi(); waitConnected()
    }
    private fun show(content: @Composable () -> Unit) = rule.setContent {
        CompositionLocalProvider(LocalContext provides ctx, content = content)
    }
    /**
     * Wraps the page in a column that scrolls vertically, so performScrollTo can reach rows below
     * the visible area.
     */
    private fun page(p: @Composable ColumnScope.() -> Unit) = show { Column(Modifier.verticalScroll(rememberScrollState()), content = p) }
    /**
     * i picks among several nodes with the same text. With sub set, a label that only contains the
     * text also matches.
     */
    private fun click(text: String, i: Int = 0, sub: Boolean = false) =
        rule.onAllNodesWithText(text, substring = sub)[i].performScrollTo().performClick()
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    private fun waitText(text: String) = rule.waitUntil(20_000) { count(text) > 0 }
    /**
     * Replaces the text of the one editable field inside an open dialog. It fails if there is none
     * or more than one.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)
    private fun inDialog(text: String) = rule.onAllNodesWithText(text).filterToOne(hasAnyAncestor(isDialog())).performClick()
    /**
     * Matches nodes whose semantics Role equals r. It is used for buttons and radio buttons that
     * have no text of their own.
     */
    private fun role(r: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, r)

    @Test fun `every tile and settings row opens its page, and back returns`() {
        // The facts API gets a loopback URL before any page that may read it is opened.
        System.setProperty("allelio.factsApi", "http://127.0.0.1:9")
        val vm = MoreEnv.demo
        // sub holds the open route. null shows MoreScreen, and the lambdas passed to the screens
        // set it or clear it.
        var sub by mutableStateOf<String?>(null)
        show {
            val id = sub
            if (id == null) MoreScreen(vm, {}, { sub = it })
            else if (id == "hud") Text("HUD")                    // App.kt routes "hud" itself
            else SubScreen(id, vm, onBack = { sub = null }, onOpen = { sub = it })
        }
        // tile or row text, its route, and a text of the page (null: a page of the "pages" helper)
        listOf(
            Triple(R.string.ident_title, "carinfo", R.string.identify_btn), Triple(R.string.diag_title, "diag", R.string.scan),
            Triple(R.string.ecu_title, "ecus", R.string.ecu_rescan), Triple(R.string.cf_title, "facts", null),
            Triple(R.string.vin_title, "vin", null), Triple(R.string.readiness, "readiness", R.string.readiness_explain),
            Triple(R.string.o2_test, "o2", R.string.o2_explain), Triple(R.string.m6_title, "tests", null),
            Triple(R.string.batt_title, "battery", null), Triple(R.string.perf_title, "perf", null),
            Triple(R.string.svc_title, "service", null), Triple(R.string.hud_title, "hud", null),
            Triple(R.string.reports, "reports", R.string.reports_explain), Triple(R.string.my_cars, "cars", R.string.add_car),
            Triple(R.string.units, "units", R.string.use_miles), Triple(R.string.adapter_protocol, "adapter", R.string.forget_adapter),
        ).forEach { (title, route, marker) ->
            click(s(title), sub = title == R.string.ecu_title)          // "Control units · N"
            // Waits until the click has set sub before the route is checked.
            rule.waitForIdle()
            assertEquals(route, sub)
            // The "hud" route only shows a Text here and has no back button, so the test clears
            // sub itself and moves to the next entry.
            if (route == "hud") { sub = null; return@forEach }
            rule.onNodeWithContentDescription(s(R.string.back)).assertExists()
            // A null marker skips the content check and checks only the back button.
            if (marker != null) waitText(s(marker))
            rule.onNodeWithContentDescription(s(R.string.back)).performClick()
            rule.waitForIdle()
            // Back must clear sub, so the next entry's tile is clicked on MoreScreen again.
            assertEquals(null, sub)
        }
    }

    @Test fun `car info identifies the car from the vin, the ecu and the vPIC stand-in, and rereads`() {
        // Sets the vPIC URL before the view model is created, and starts the vPIC script on first
        // use.
        MoreEnv.vpicApi()
        val vm = wifi()
        page { CarInfoPage(vm) }
        waitText("Golf VII")                                    // model only vPIC knows
        listOf("Volkswagen", "2015", "WVWZZZAUZFW386752", "CJZA · R4", s(R.string.ident_online)).forEach { waitText(it) }
        click(s(R.string.identify_btn))
        // After the reread, the test waits first for identBusy to clear and then for the model to
        // be merged into the active car.
        rule.waitUntil(20_000) { !vm.identBusy }
        rule.waitUntil(20_000) { vm.activeCar?.spec?.model == "Golf VII" }   // the lookup merges in the background
        waitText("Golf VII")
        // This view model comes from fresh() and no @After step covers it, so the test disconnects
        // it itself.
        vm.disconnect()
    }

    @Test fun `ecu page rescans the control units and lists kind, address, pids and read steps`() {
        val vm = MoreEnv.demo
        page { EcuPage(vm) }
        click(s(R.string.ecu_rescan))
        // Waits until the rescan is no longer busy and at least one control unit is listed.
        rule.waitUntil(20_000) { !vm.dtcBusy && vm.ecus.isNotEmpty() }
        val e = vm.ecus.first()
        waitText(ecuKindText(ctx, e.kind))
        // The address is shown with a leading "$" inside the ecu_addr text.
        rule.onAllNodesWithText(s(R.string.ecu_addr, "$" + e.addr), substring = true)[0].assertExists()
        // The read steps must include the VIN step and the VIN value itself.
        waitText(s(R.string.rs_vin)); waitText(vm.vin)
    }

    @Test fun `readiness shows ready monitors with the inspection verdict and refreshes`() {
        val vm = MoreEnv.demo
        show { SubScreen("readiness", vm, {}) }
        // Needs the demo car's readiness to have been read already, because the !! throws
        // otherwise. Only supported monitors count.
        val mons = vm.readiness!!.monitors.filter { it.supported }
        // ready_count is filled with the number of complete monitors and the number of supported
        // monitors.
        waitText(s(R.string.ready_count, mons.count { it.complete }, mons.size))
        waitText(s(R.string.insp_fail))                          // the demo car's MIL is on
        waitText(monitorName(ctx, mons.first().key))
        val before = vm.lastScan
        click(s(R.string.refresh))
        // Refresh must make a new scan, which raises lastScan.
        rule.waitUntil(20_000) { vm.lastScan > before }
    }

    @Test fun `o2 page polls both sensors while shown and shows their voltage`() {
        val vm = MoreEnv.demo
        var shown by mutableStateOf(true)
        show { if (shown) SubScreen("o2", vm, {}) }
        rule.waitForIdle()
        // While the page is shown, vm.screenPids holds exactly PIDs 0x14 and 0x15.
        assertEquals(setOf(0x14, 0x15), vm.screenPids)
        waitText(s(R.string.pid_o2_b1s1)); waitText(s(R.string.pid_o2_b1s2))
        // "—" is the placeholder for a sensor without a value yet, so no node may still show it.
        rule.waitUntil(20_000) { count("—") == 0 }                 // both show a voltage
        // Removing SubScreen from the composition must empty screenPids again.
        shown = false
        rule.waitForIdle()
        assertEquals(emptySet(), vm.screenPids)
    }

    @Test fun `reports need a scan, then make the report, list it and notice a missing file`() {
        // vm is a state value, so assigning the demo view model later recomposes the same
        // SubScreen with it.
        var vm by mutableStateOf(fresh())
        show { SubScreen("reports", vm, {}) }
        waitText(s(R.string.report_need_scan)); waitText(s(R.string.no_files))
        vm = MoreEnv.demo
        // The file count is recorded so the wait below can notice the new report.
        val before = vm.data.files.size
        click(s(R.string.make_report))
        rule.waitUntil(20_000) { vm.data.files.size > before }
        val f = vm.data.files.last()
        // Deletes the newest report's file behind the app's back, through the path in its URI.
        assertTrue(File(URI(f.uri)).delete())
        click(s(R.string.file_report))                           // newest first
        // Opening the missing file must drop its entry from vm.data.files and post the file_gone
        // toast.
        rule.waitUntil(5_000) { f !in vm.data.files }
        rule.waitUntil(5_000) { s(R.string.file_gone) in Desk.toasts }
    }

    @Test fun `garage adds, selects, renames and deletes cars with confirmation`() {
        val vm = fresh()
        show { SubScreen("cars", vm, {}) }
        waitText(s(R.string.cars_empty))
        // Each car is added through the add dialog: type the name, then press Save.
        for (name in listOf("Golf", "Vito")) { click(s(R.string.add_car)); type(name); inDialog(s(R.string.save)) }
        rule.waitForIdle()
        assertEquals(listOf("Golf", "Vito"), vm.data.cars.map { it.name })
        click("Golf")
        rule.waitForIdle()
        assertEquals("Golf", vm.activeCar!!.name)
        // Collects the Button-role nodes under a node that contains the car's name. In this test,
        // index 0 renames the car and index 1 deletes it.
        val buttons = { name: String -> rule.onAllNodes(role(Role.Button) and hasAnyAncestor(hasText(name))) }
        buttons("Vito")[0].performClick(); type("Vito 2"); inDialog(s(R.string.save))
        rule.waitForIdle()
        // The renamed car keeps its place as the second entry in the list.
        assertEquals("Vito 2", vm.data.cars[1].name)
        buttons("Vito 2")[1].performClick()
        waitText(s(R.string.delete_car_text))
        inDialog(s(R.string.delete))
        rule.waitForIdle()
        assertEquals(listOf("Golf"), vm.data.cars.map { it.name })
    }

    @Test fun `units switch miles, fahrenheit and km per litre`() {
        val vm = fresh()
        show { SubScreen("units", vm, {}) }
        // Flips the first three toggles on the page once each.
        rule.onAllNodes(isToggleable()).apply { (0..2).forEach { get(it).performClick() } }
        rule.waitForIdle()
        assertTrue(vm.settings.miles && vm.settings.fahrenheit && vm.settings.kmPerL)
    }

    @Test fun `adapter page shows the adapter, sets the protocol for the next connect, forgets it and shows the log`() {
        val vm = wifi()
        show { SubScreen("adapter", vm, {}) }
        // The header shows the ELM version and the protocol name, joined by " · ".
        waitText(vm.elmVersion + " · " + vm.protocolName)
        waitText(vm.settings.lastName)
        // Choosing this option stores protocol "6" in the settings, and the log must show it after
        // the next connect.
        click("6 · ISO 15765-4 CAN 11/500")
        rule.waitForIdle()
        assertEquals("6", vm.settings.protocol)
        click(s(R.string.conn_log))
        rule.onAllNodesWithText(s(R.string.conn_log)).filterToOne(hasAnyAncestor(isDialog())).assertExists()
        inDialog(s(R.string.ok))
        // Reconnects so the new protocol setting is used and can be seen in the connection log.
        vm.disconnect(); vm.connectWifi(); vm.waitConnected()
        assertTrue("requested protocol 6" in vm.connectionLog())
        click(s(R.string.forget_adapter))
        rule.waitForIdle()
        // Forgetting the adapter empties lastName and lastAddress, and quick connect is no longer
        // offered.
        assertEquals("" to "", vm.settings.lastName to vm.settings.lastAddress)
        assertFalse(vm.canQuickConnect)
        vm.disconnect()
    }

    @Test fun `settings rows set the accent, switch the language at once and flip the toggles`() {
        val vm = fresh()
        var accent: Accent? = null
        // accent captures LocalAccent from inside AppTheme, so the theme's accent can be compared
        // with the settings.
        show { AppTheme(vm.settings.accent) { accent = LocalAccent.current; MoreScreen(vm, {}, {}) } }
        // The third radio button sets the accent index to 2.
        rule.onAllNodes(role(Role.RadioButton))[2].performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(2, vm.settings.accent)
        assertEquals(Accents[2], accent)
        rule.onAllNodes(isToggleable()).apply { (0..2).forEach { get(it).performScrollTo().performClick() } }
        rule.waitForIdle()
        // After one click on each toggle, the settings must read alarms false, keepScreenOn true
        // and autoConnect false.
        with(vm.settings) { assertEquals(listOf(false, true, false), listOf(alarms, keepScreenOn, autoConnect)) }
        // The finally block resets the locale to "", so later tests start from the default
        // language even if an assertion fails.
        try {
            click(s(R.string.language)); inDialog("Русский")
            rule.waitForIdle()
            assertEquals("ru" to "ru", Strings.lang to AppLocale.current(ctx))   // stored, so it survives a restart
            waitText("Ещё")                                                      // tab_more in Russian
            click(s(R.string.language)); inDialog(s(R.string.as_phone))
            rule.waitForIdle()
            // With as_phone, the stored language is empty and Strings.lang equals
            // AppLocale.effective().
            assertEquals("" to AppLocale.effective(), AppLocale.current(ctx) to Strings.lang)
        } finally { AppLocale.set(ctx, "") }
    }
}
