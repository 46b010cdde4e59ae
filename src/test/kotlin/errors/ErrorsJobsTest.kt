/*
 * Exercises the Errors tab on the demo car. Each test gets a new view model from demoVm, which
 * starts the DTC API script through TestEnv, connects the demo and waits for the first code scan
 * to finish. The @After step disconnects that view model. UI steps run through ErrorsScreen with
 * TestEnv.app as LocalContext, and the results are checked on screen and in the view model's code
 * lists, online entries, events, scan history and file list. The export test calls
 * ErrorsExportAction directly and reads the written file from the Downloads folder under
 * TestEnv.dir.
 */
package errors

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.allelio.app.ConnState
import com.allelio.app.ErrorsExportAction
import com.allelio.app.ErrorsScreen
import com.allelio.app.ObdViewModel
import com.allelio.app.R
import com.allelio.app.obd.DtcDb
import com.allelio.desktop.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.junit.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The Errors tab's jobs on the demo car: the screen through its composables, the rest through the view model. */
class ErrorsJobsTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Formats a string resource with the arguments, such as a code for freeze_title or a cost
     * range for on_cost.
     */
    private fun s(id: Int, vararg a: Any) = Strings.get(id, *a)

    private var vm: ObdViewModel? = null
    @After fun disconnect() { vm?.disconnect() }

    /** A view model connected to the demo car, with its first read of codes done. */
    private fun demoVm(): ObdViewModel {
        TestEnv.startApi()
        val vm = ObdViewModel(TestEnv.app).also { this.vm = it }
        vm.connectDemo()
        // Waits for all three conditions: state CONNECTED, a non-zero lastScan showing the first
        // scan was recorded, and dtcBusy cleared. The limit is 30 s.
        runBlocking { withTimeout(30_000) { while (vm.conn != ConnState.CONNECTED || vm.lastScan == 0L || vm.dtcBusy) delay(50) } }
        return vm
    }

    private fun show(vm: ObdViewModel) =
        rule.setContent { CompositionLocalProvider(LocalContext provides TestEnv.app) { ErrorsScreen(vm) {} } }
    /**
     * Scrolls to the node first, so that elements further down the list can be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * filterToOne fails unless exactly one match lies inside a dialog. This picks the dialog's
     * button when the same text also appears on the screen behind it, as "Clear" does.
     */
    private fun inDialog(text: String) = rule.onAllNodesWithText(text).filterToOne(hasAnyAncestor(isDialog()))
    /**
     * Polls the semantics tree for up to 15 s. With substring set to true, text that contains the
     * given text also matches.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun `scan lists the demo codes with their local text`() {
        val vm = demoVm()
        show(vm)
        // lastScan is recorded so the wait below can tell when the new scan has finished.
        val first = vm.lastScan
        rule.onNodeWithText(s(R.string.scan)).performClick()
        rule.waitUntil(15_000) { vm.lastScan > first && !vm.dtcBusy }
        // The stored codes must come in this order: P0301, then P0171.
        assertEquals(listOf("P0301", "P0171"), vm.stored.map { it.code })
        assertEquals(listOf("P0420"), vm.pending.map { it.code })
        val d = vm.stored.first()
        assertTrue(d.known)
        // The code must equal the local database entry for English, with the brand taken from the
        // VIN and the diesel flag.
        assertEquals(DtcDb.info("P0301", "en", DtcDb.brandOf(vm.vin), vm.isDiesel()), d)
        // Tab labels show the tab name, " · " and the code count.
        rule.onNodeWithText(s(R.string.tab_stored) + " · 2").assertExists()
        rule.onNodeWithText(s(R.string.tab_pending) + " · 1").assertExists()
        rule.onNodeWithText("P0301").assertExists()
        rule.onNodeWithText(vm.titleFor(d)).assertExists()
    }

    @Test fun `an expanded code shows the online description from the stand-in`() {
        val vm = demoVm()
        // The online entry for P0301 must be fetched and onlineBusy cleared before the screen is
        // composed.
        rule.waitUntil(15_000) { vm.online.containsKey("P0301") && !vm.onlineBusy }
        show(vm)
        // Index 0 expands the first code in the list.
        rule.onAllNodesWithText(s(R.string.what_to_do))[0].performScrollTo().performClick()
        waitText("Worn spark plug or failed ignition coil on cylinder 1")
        rule.onNodeWithText("Rough idle", substring = true).assertExists()
        // The cost line is on_cost filled with 40 and 350.
        rule.onNodeWithText(s(R.string.on_cost, 40, 350)).assertExists()
        rule.onNodeWithText(s(R.string.on_source, "OBD Wiki (CC BY-SA 4.0)")).assertExists()
    }

    @Test fun `freeze frame dialog shows the stored values`() {
        val vm = demoVm()
        show(vm)
        click(s(R.string.freeze_frame))
        waitText(s(R.string.freeze_title, "P0301"))
        waitText(s(R.string.pid_rpm))
        // The value 750 only needs to appear somewhere within a node's text.
        rule.onNodeWithText("750", substring = true).assertExists()
        inDialog(s(R.string.ok)).performClick()
        rule.onNodeWithText(s(R.string.freeze_title, "P0301")).assertDoesNotExist()
    }

    @Test fun `clear asks first, then leaves no stored code and says so`() {
        val vm = demoVm()
        show(vm)
        rule.onNodeWithText(s(R.string.clear)).performClick()
        rule.onNodeWithText(s(R.string.clear_text)).assertExists()
        rule.onNodeWithText(s(R.string.cancel)).performClick()
        rule.onNodeWithText(s(R.string.clear_text)).assertDoesNotExist()
        assertEquals(2, vm.stored.size)
        rule.onNodeWithText(s(R.string.clear)).performClick()
        // The collector starts before the confirm click, so it catches the first event that
        // follows. It runs on Dispatchers.Default, so waiting for it does not block the test
        // thread.
        val toast = CoroutineScope(Dispatchers.Default).async { vm.events.first() }
        inDialog(s(R.string.clear)).performClick()
        // waitUntil keeps the compose test clock running while the clear completes.
        rule.waitUntil(15_000) { toast.isCompleted }
        assertEquals(s(R.string.cleared_ok), runBlocking { toast.await() })
        assertTrue(vm.stored.isEmpty())
        rule.onNodeWithText(s(R.string.no_codes)).assertExists()
    }

    @Test fun `history lists the scans of the active car`() {
        val vm = demoVm()
        show(vm)
        click(s(R.string.tab_history))
        // The title comes from the same DtcDb.info call the screen uses, so the expected text
        // follows the language, brand and fuel.
        val title = DtcDb.info("P0420", "en", DtcDb.brandOf(vm.vin), vm.isDiesel()).title
        rule.onAllNodesWithText("P0420  $title")[0].assertExists()
        // The history must hold a scan for the active car with exactly the two stored codes, in
        // scan order.
        assertTrue(vm.data.scans.any { it.carId == vm.settings.activeCarId && it.stored == listOf("P0301", "P0171") })
    }

    @Test fun `export writes the errors report to Downloads`() {
        val vm = demoVm()
        val making = mutableStateOf(true)
        // ErrorsExportAction returns a function that takes a CoroutineScope, and it is run here in
        // the runBlocking scope. making starts true and must be false once the function returns.
        runBlocking { ErrorsExportAction(TestEnv.app, vm, making)(this) }
        assertFalse(making.value)
        // single fails unless exactly one report file is in the folder. The folder is under
        // TestEnv.dir because user.home points there.
        val f = File(TestEnv.dir, "Downloads/AlleLio").listFiles()!!.single { it.name.startsWith("AlleLio_report_") }
        assertTrue(f.readText().contains("P0301"))
        // The report reaches vm.data.files after the export returns, so the test polls for it for
        // up to 5 s.
        runBlocking { withTimeout(5_000) { while (vm.data.files.none { it.name == f.name }) delay(50) } }
    }
}
