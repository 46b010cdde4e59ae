/*
 * Drives the app's composables in a Compose test rule against real ObdViewModels, each with its
 * own empty data folder and most of them connected to the demo car. It checks, in turn, the bottom
 * navigation and Esc handling, the toasts and the keep-screen-on flag, the dashboard, the sensors
 * list, the trip summaries, the HUD and the alarm banner. show wraps each screen in AppTheme with
 * DesktopActivity as the context and a DesktopView as the view, so screens can set keepScreenOn on
 * a view the test holds. Texts are fetched through Strings, so expectations follow whatever
 * language is loaded. The view model works on its own threads, so await polls its state while
 * rule.waitUntil polls the composed tree.
 */
package ui

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.DesktopView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.allelio.app.AlarmBanner
import com.allelio.app.AlleLioApp
import com.allelio.app.AppTheme
import com.allelio.app.ConnState
import com.allelio.app.DashboardScreen
import com.allelio.app.HudScreen
import com.allelio.app.ObdViewModel
import com.allelio.app.R
import com.allelio.app.SensorsScreen
import com.allelio.app.Trip
import com.allelio.app.TripScreen
import com.allelio.app.convert
import com.allelio.app.distance
import com.allelio.app.duration
import com.allelio.app.economy
import com.allelio.app.num
import com.allelio.app.unitOf
import com.allelio.app.obd.Kind
import com.allelio.desktop.Desk
import com.allelio.desktop.DesktopActivity
import com.allelio.desktop.Strings
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The app shell and the Dashboard, Sensors, Trip and HUD screens, through their composables. */
class UiJobsTest {
    companion object {
        /**
         * One temporary folder for the class; each view model gets a subfolder of it, and
         * user.home points at it.
         */
        @get:ClassRule @JvmStatic val root = TemporaryFolder()

        // Recordings land in ~/Downloads/AlleLio.
        @BeforeClass @JvmStatic fun env() { System.setProperty("user.home", root.root.path) }
    }

    @get:Rule val rule = createComposeRule()

    /**
     * Every view model made here is disconnected after each test, and the python process is
     * destroyed, so no connection or port outlives the test.
     */
    private val vms = ArrayList<ObdViewModel>()
    private var stub: Process? = null
    @After fun stop() { vms.forEach { it.disconnect() }; stub?.destroy() }

    private fun s(id: Int, vararg a: Any) = Strings.get(id, *a)
    /**
     * The desktop activity object also serves as the context that the unit and number helpers
     * take.
     */
    private fun ctx() = DesktopActivity

    /** A view model with its own empty data folder. */
    private fun newVm(): ObdViewModel {
        val dir = root.newFolder()
        // Kept in vms so stop() disconnects it.
        return ObdViewModel(object : Application() { override val filesDir: File get() = dir }).also { vms += it }
    }

    /** A view model on the demo car, with its first read of codes done. */
    private fun demoVm(): ObdViewModel = newVm().apply {
        connectDemo()
        // A non-zero lastScan with dtcBusy clear means the read of codes done at connect has
        // finished, so stored and pending are final.
        await { conn == ConnState.CONNECTED && lastScan > 0 && !dtcBusy }
    }

    private fun await(ms: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // Polls every 50 ms and fails with "timed out" once ms have passed, 30 s by default.
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    /**
     * A test may pass its own DesktopView so it can read keepScreenOn afterwards.
     */
    private fun show(view: DesktopView = DesktopView(), content: @Composable () -> Unit) = rule.setContent {
        CompositionLocalProvider(LocalContext provides DesktopActivity, LocalView provides view) { AppTheme(0) { content() } }
    }

    /**
     * fetchSemanticsNodes reports matches without asserting, so this check can sit inside
     * waitUntil.
     */
    private fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Requiring a click action picks the navigation item and not a screen title with the same
     * text.
     */
    private fun navTab(title: Int) = rule.onNode(hasText(s(title)) and hasClickAction())

    @Test fun `bottom navigation switches tabs, badges the codes and Esc steps back`() {
        val vm = demoVm()
        show { AlleLioApp(vm) }
        // Connected: the connect screen gives way to the dashboard.
        rule.waitUntil(10_000) { exists(s(R.string.t_coolant)) }
        val n = vm.stored.size + vm.pending.size
        assertEquals(3, n)
        // The badge count sits in the same clickable node as the Errors label: 3 codes, stored and
        // pending together.
        rule.onNode(hasText(s(R.string.tab_errors)) and hasText("$n") and hasClickAction()).assertExists()

        navTab(R.string.tab_sensors).performClick()
        rule.onNodeWithText(s(R.string.search_sensor)).assertExists()
        // Section headers are shown in upper case, hence the uppercase() in the check below.
        navTab(R.string.tab_trip).performClick()
        // The demo drive is a running trip.
        rule.onNodeWithText(s(R.string.recording_trip).uppercase()).assertExists()

        // Esc leaves a tab for the dashboard.
        rule.runOnIdle { assertTrue(Desk.back()) }
        rule.waitUntil(5_000) { exists(s(R.string.t_coolant)) }
        // On the dashboard Esc has no tab to leave, so back returns false; the true above meant it
        // left the Trip tab.
        rule.runOnIdle { assertFalse(Desk.back()) }

        // The codes bar of the dashboard opens the Errors tab.
        rule.onNodeWithText(Strings.plural(R.plurals.n_errors, n, n)).performScrollTo().performClick()
        // Clicking the codes bar, labelled with the n_errors plural for the count and scrolled
        // into view first, brings up the Errors tab with its stored section.
        rule.waitUntil(5_000) { exists(s(R.string.tab_stored), substring = true) }
        assertFalse(exists(s(R.string.t_coolant)))
    }

    @Test fun `view-model events become toasts and the screen stays on while connected`() {
        val vm = demoVm()
        vm.updateSettings { it.copy(keepScreenOn = true) }
        val view = DesktopView()
        show(view) { AlleLioApp(vm) }
        // The flag follows both the setting and the connection; here the setting is on and the
        // demo is connected.
        rule.waitUntil(5_000) { view.keepScreenOn }

        vm.events.tryEmit("ui-test toast")
        // An event emitted by the view model turns up as a toast in Desk.toasts.
        rule.waitUntil(5_000) { "ui-test toast" in Desk.toasts }

        vm.disconnect()
        rule.waitUntil(5_000) { !view.keepScreenOn }
        // Off in the settings: not kept on even when connected.
        vm.updateSettings { it.copy(keepScreenOn = false) }
        vm.connectDemo()
        await { vm.conn == ConnState.CONNECTED }
        rule.waitForIdle()
        assertFalse(view.keepScreenOn)
    }

    @Test fun `dashboard shows live tiles, polls its extra PIDs only while shown and opens the car`() {
        val vm = demoVm()
        var shown by mutableStateOf(true)
        var car = 0
        show { if (shown) DashboardScreen(vm, onConnect = {}, onOpenErrors = {}, onOpenCar = { car++ }) }
        // The dashboard registers its extra PIDs as soon as it is composed.
        assertEquals(setOf(0x5C, 0x0F), vm.screenPids)
        rule.onNodeWithText(s(R.string.demo)).assertExists()
        listOf(R.string.t_coolant, R.string.battery, R.string.t_load, R.string.t_consumption)
            .forEach { rule.onNodeWithText(s(it)).assertExists() }
        // A live coolant reading replaces the dash with the number and its unit.
        rule.waitUntil(10_000) { vm.live[0x05] != null }
        rule.waitUntil(5_000) {
            val c = vm.live[0x05]!!.value
            // The expected text is the reading converted to the chosen units, with no decimals,
            // then a space and the unit.
            exists(num(convert(Kind.TEMP, c, vm.settings), 0) + " " + unitOf(ctx(), Kind.TEMP, vm.settings))
        }

        rule.onNodeWithText(vm.activeCar!!.name).performScrollTo().performClick()
        assertEquals(1, car)

        shown = false
        rule.waitForIdle()
        // Leaving the composition clears the dashboard's PIDs.
        assertEquals(emptySet(), vm.screenPids)
    }

    @Test fun `sensors search filters the list and the star toggles a favourite kept in settings`() {
        val vm = newVm()
        show { SensorsScreen(vm, onConnect = {}) }
        val coolant = s(R.string.pid_coolant)
        // The row's name, not the search field holding the same text.
        fun row() = rule.onNode(hasText(coolant) and !hasSetTextAction())
        // The favourites chip is first; the default favourites hold coolant and rpm.
        rule.onNodeWithText(s(R.string.pid_rpm)).assertExists()

        // The search field is the only node that takes text input.
        rule.onNode(hasSetTextAction()).performTextInput(coolant)
        row().assertExists()
        rule.onNodeWithText(s(R.string.pid_rpm)).assertDoesNotExist()
        rule.waitForIdle()
        // With the list filtered to coolant, only its PID 0x05 is asked for by the screen.
        assertEquals(setOf(0x05), vm.screenPids)

        val before = vm.settings.favorites
        assertTrue(0x05 in before)
        rule.onNode(hasContentDescription(s(R.string.favorites))).performClick()
        // The star on the coolant row removes it from the favourites stored in settings.
        assertEquals(before - 0x05, vm.settings.favorites)
        // No longer a favourite: the favourites tab has nothing that matches.
        rule.onNodeWithText(s(R.string.fav_empty)).assertExists()

        // All sensors: the row is back and its star adds it to the end.
        rule.onNodeWithText(s(R.string.all)).performClick()
        row().assertExists()
        rule.onNode(hasContentDescription(s(R.string.favorites))).performClick()
        // The expected value is built the same way: 0x05 removed, then added again.
        assertEquals(before - 0x05 + 0x05, vm.settings.favorites)
    }

    @Test fun `sensors record button writes a CSV into Downloads`() {
        val vm = demoVm()
        show { SensorsScreen(vm, onConnect = {}) }
        rule.onNodeWithText(s(R.string.record)).performClick()
        assertTrue(vm.recording)
        await { vm.recRows >= 2 }
        // The stop button's label carries the current row count.
        rule.waitUntil(5_000) { exists(s(R.string.stop_rec, vm.recRows)) }
        // Matching only the part before the number keeps the click working while the count still
        // grows.
        rule.onNode(hasText(s(R.string.stop_rec, 0).substringBefore("0"), substring = true)).performClick()
        assertFalse(vm.recording)
        await { vm.data.files.isNotEmpty() }
        // The file lands under the temporary home, in Downloads/AlleLio.
        assertTrue(File(File(root.root, "Downloads/AlleLio"), vm.data.files.single().name).isFile)
    }

    @Test fun `trip screen shows the last trip, the week and past trips of the active car`() {
        val vm = newVm()
        val now = System.currentTimeMillis()
        val me = vm.settings.activeCarId
        val day = 86_400_000L
        // Four trips: three for the active car, from 10 days, 3 days and a few minutes ago, and a
        // recent 100 km one for another car.
        vm.update {
            it.copy(trips = listOf(
                Trip(now - 10 * day, now - 10 * day + 600_000, 5.0, 0.4, 60.0, me),
                Trip(now - 3 * day, now - 3 * day + 1_800_000, 20.0, 1.4, 90.0, me),
                Trip(now - 1_000_000, now - 100_000, 10.0, 0.6, 70.0, me),
                Trip(now - 500_000, now - 200_000, 100.0, 9.0, 130.0, "other"),
            ))
        }
        show { TripScreen(vm) }
        val ctx = ctx()
        val st = vm.settings
        fun km(v: Double) = distance(ctx, v, st).let { (n, u) -> "$n $u" }
        rule.onNodeWithText(s(R.string.last_trip).uppercase()).assertExists()
        // Last trip: 10 km in 15 min on 0.6 L.
        rule.onNodeWithText(km(10.0)).assertExists()
        // The last trip ran from now − 1,000,000 ms to now − 100,000 ms, which is 900 s or 15 min.
        rule.onNodeWithText(duration(900) + " " + s(R.string.u_min_sec)).assertExists()
        rule.onNodeWithText(economy(ctx, 0.6, 10.0, st)!!.let { "${it.first} ${it.second}" }).assertExists()
        rule.onNodeWithText(num(0.6, 1) + " " + s(R.string.u_l)).assertExists()
        // Its average is 10 km over a quarter hour, 40 km/h, shown in the chosen speed unit.
        rule.onNodeWithText(num(convert(Kind.SPEED, 40.0, st), 0) + " " + s(R.string.u_kmh)).assertExists()
        // Week: this trip and the one 3 days ago, not the other car's nor the 10-day-old one.
        rule.onNodeWithText(economy(ctx, 2.0, 30.0, st)!!.let { "${it.first} ${it.second}" }).assertExists()
        // The week adds 10 + 20 = 30 km on 0.6 + 1.4 = 2.0 L, the figures behind the economy and
        // total lines.
        rule.onNodeWithText(s(R.string.total_value, km(30.0))).assertExists()
        // Past trips: the older two only.
        rule.onNodeWithText(km(20.0)).assertExists()
        rule.onNodeWithText(km(5.0)).assertExists()
        // The other car's 100 km trip appears nowhere.
        rule.onNodeWithText(km(100.0)).assertDoesNotExist()
    }

    @Test fun `trip screen says there are no trips yet`() {
        val vm = newVm()
        show { TripScreen(vm) }
        rule.onNodeWithText(s(R.string.trip_empty)).assertExists()
        // With no trips the past-trips header is left out.
        rule.onNodeWithText(s(R.string.past_trips).uppercase()).assertDoesNotExist()
    }

    @Test fun `HUD toggles the mirror setting, keeps the screen on while shown and closes`() {
        val vm = newVm()
        val view = DesktopView()
        var open by mutableStateOf(true)
        show(view) { if (open) HudScreen(vm) { open = false } }
        // The HUD keeps the screen on from its first frame, and mirroring starts on.
        assertTrue(view.keepScreenOn)
        assertTrue(vm.settings.hudMirror)
        rule.onNodeWithText(s(R.string.hud_mirror)).performClick()
        assertFalse(vm.settings.hudMirror)
        rule.onNodeWithText(s(R.string.hud_mirror)).performClick()
        assertTrue(vm.settings.hudMirror)

        rule.onNodeWithContentDescription(s(R.string.back)).performClick()
        rule.waitForIdle()
        assertFalse(open)
        // Closing the HUD takes it out of the composition, which turns keepScreenOn off again.
        assertFalse(view.keepScreenOn)
    }

    @Test fun `alarm banner shows the raised alarm and OK dismisses it`() {
        // Alarms stay quiet on the demo car, so a car answers through the ELM327 Wi-Fi stand-in.
        val p = ProcessBuilder("python3", "stubs/elm327.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start().also { stub = it }
        // The script is started on port 0 with its stderr discarded, and its first line of output
        // is the port it took.
        val port = p.inputStream.bufferedReader().readLine().trim().toInt()
        val vm = newVm()
        // A coolant alarm threshold of 25 lets the car's coolant reading raise the alarm soon
        // after connecting.
        vm.updateSettings { it.copy(wifiHost = "127.0.0.1", wifiPort = port, alarmCoolant = 25) }
        show { AlarmBanner(vm, Modifier) }
        rule.onNodeWithText(s(R.string.alarm_title)).assertDoesNotExist()

        vm.connectWifi()
        // A failed connection also ends the wait, and the !! below then fails the test at once.
        await { vm.alarm != null || vm.conn == ConnState.FAILED }
        val alarm = vm.alarm!!
        rule.onNodeWithText(s(R.string.alarm_title)).assertExists()
        rule.onNodeWithText(alarm.text).assertExists()

        rule.onNodeWithText(s(R.string.ok)).performClick()
        // OK clears the alarm in the view model, not just on screen.
        assertEquals(null, vm.alarm)
        rule.onNodeWithText(s(R.string.alarm_title)).assertDoesNotExist()
    }
}
