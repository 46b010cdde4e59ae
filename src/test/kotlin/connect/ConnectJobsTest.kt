/*
 * Drives the Connect jobs end to end, with a real ObdViewModel and ConnectScreen talking to the
 * local ELM327 script stubs/elm327.py. The companion starts the script once for the class and
 * points user.home and the app's files folder at one temporary folder. Each test builds its own
 * view model and stores it in vm, so the @After step can disconnect it and stop socat. The serial
 * test reaches the script through a socat pseudo-terminal, and the other two tests reach it over
 * TCP. Every test waits with settle before it asserts.
 */
package connect

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.allelio.app.ConnState
import com.allelio.app.ConnectScreen
import com.allelio.app.ObdViewModel
import com.allelio.app.R
import com.allelio.desktop.Strings
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assume.assumeTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The Connect jobs through the real view model and screen, against the ELM327 stand-in (stubs/elm327.py). */
class ConnectJobsTest {
    companion object {
        @get:ClassRule @JvmStatic val root = TemporaryFolder()
        lateinit var app: Application
        private lateinit var elm: Process
        /**
         * Stays 0 until start reads the port that the script prints.
         */
        var elmPort = 0

        @BeforeClass @JvmStatic fun start() {
            System.setProperty("user.home", root.root.path)   // settings land in a scratch folder
            // All three API properties get the same loopback URL before any view model is created.
            listOf("allelio.dtcApi", "allelio.vpicApi", "allelio.factsApi").forEach { System.setProperty(it, "http://127.0.0.1:9") }
            // The files folder is the temporary folder, so app files land beside the settings
            // written under user.home.
            app = object : Application() { override val filesDir get() = root.root }
            // With "--port 0" the script picks its own port. Its stderr is discarded and only
            // stdout is read.
            elm = ProcessBuilder("python3", "stubs/elm327.py", "--port", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Blocks until the script prints its first stdout line, which must be the bare port
            // number. If the script exits first, readLine returns null and start throws.
            elmPort = elm.inputStream.bufferedReader().readLine().trim().toInt()
        }

        /**
         * Stops the script after the last test of the class.
         */
        @AfterClass @JvmStatic fun stop() { elm.destroy() }
    }

    @get:Rule val rule = createComposeRule()
    private var vm: ObdViewModel? = null
    private var socat: Process? = null
    /**
     * vm and socat are nullable and called with ?. because a test can stop at assumeTrue before
     * either one is set.
     */
    @After fun end() { vm?.disconnect(); socat?.destroy() }

    private fun s(id: Int) = Strings.get(id)

    /** Waits until the session settles (connected with a first live reading, or failed). */
    private fun settle(vm: ObdViewModel) = runBlocking {
        withTimeout(60_000) {
            // The loop exits on FAILED, or on CONNECTED once live holds a value for PID 0x0C.
            // withTimeout throws after 60 s, so a session that never settles fails the test
            // instead of hanging it.
            while (vm.conn != ConnState.FAILED && !(vm.conn == ConnState.CONNECTED && vm.live[0x0C] != null)) delay(50)
        }
    }

    /**
     * Finds the editable node whose text contains the label as a substring.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true))

    @Test fun `serial port through a pty is listed and reaches the car with live values`() {
        // Marks the test as skipped, not failed, when socat is at neither path.
        assumeTrue(File("/usr/bin/socat").exists() || File("/bin/socat").exists())
        // jSerialComm lists only /dev/tty*; without a writable /dev the link is opened by path.
        val listed = File("/dev").canWrite()
        // listed selects one of two routes. If /dev is writable, the link goes in /dev so that
        // startScan can find it. Otherwise it goes in the temporary folder and is opened by its
        // path.
        val link = if (listed) "/dev/ttyUSB97" else root.root.path + "/ttyUSB97"
        // socat creates a raw pseudo-terminal with echo off at link and forwards its bytes to the
        // script's TCP port.
        socat = ProcessBuilder("socat", "pty,link=$link,raw,echo=0", "tcp:127.0.0.1:$elmPort")
            .redirectErrorStream(true).start()
        // socat creates the link after it starts, so the test waits for the path to exist before
        // the view model opens it.
        runBlocking { withTimeout(10_000) { while (!File(link).exists()) delay(20) } }

        val vm = ObdViewModel(app).also { vm = it }
        val dev = if (listed) {
            vm.startScan()
            // The device is matched with endsWith, so the match holds whether the reported address
            // is the full path or its last part.
            runBlocking { withTimeout(10_000) { while (vm.devices.none { link.endsWith(it.address) }) delay(50) } }
            vm.devices.first { link.endsWith(it.address) }
        } else com.allelio.app.FoundDevice("PTY", link, com.allelio.app.DevKind.BT, true)
        vm.connect(dev)
        settle(vm)
        assertEquals(ConnState.CONNECTED, vm.conn, vm.connError)
        assertTrue("ELM327" in vm.elmVersion, vm.elmVersion)
        // A second PID, 0x0D, must also have a live value once the session has settled.
        assertNotNull(vm.live[0x0D])
        // The port is remembered for the quick connect.
        assertEquals("BT" to dev.address, vm.settings.lastKind to vm.settings.lastAddress)
    }

    @Test fun `wifi host and port typed on the screen are saved and connect over tcp`() {
        val vm = ObdViewModel(app).also { vm = it }
        rule.setContent { ConnectScreen(vm) {} }
        rule.onNodeWithText("Wi-Fi").performClick()
        // The host is typed with a leading and a trailing space, and the next assertion expects
        // the saved host without them.
        field(s(R.string.ip_address)).performTextReplacement(" 127.0.0.1 ")
        // The port is typed with a leading "p". For example, "p35000" must be saved as 35000, so
        // the assertion below expects the bare number.
        field(s(R.string.port)).performTextReplacement("p$elmPort")
        // Waits until the typed text has reached vm.settings before the settings are read.
        rule.waitForIdle()
        assertEquals("127.0.0.1" to elmPort, vm.settings.wifiHost to vm.settings.wifiPort)
        rule.onNodeWithText(s(R.string.connect)).performScrollTo().performClick()
        settle(vm)
        assertEquals(ConnState.CONNECTED, vm.conn, vm.connError)
        // For Wi-Fi, lastAddress is saved as host and port joined by a colon.
        assertEquals("WIFI" to "127.0.0.1:$elmPort", vm.settings.lastKind to vm.settings.lastAddress)
    }

    @Test fun `a refused connection shows the failure with its log and the connect button again`() {
        // ServerSocket(0) binds a free port and use closes it at once, so the port has no listener
        // when the view model tries it.
        val closed = ServerSocket(0).use { it.localPort }
        val vm = ObdViewModel(app).also { vm = it }
        // Host, port and lastKind are written straight into the settings instead of being typed on
        // the Wi-Fi tab.
        vm.updateSettings { it.copy(wifiHost = "127.0.0.1", wifiPort = closed, lastKind = "WIFI") }
        rule.setContent { ConnectScreen(vm) {} }
        rule.onNodeWithText(s(R.string.connect)).performScrollTo().performClick()
        settle(vm)
        assertEquals(ConnState.FAILED, vm.conn)
        // The error must start with the err_connect text and also contain "refused".
        assertTrue(vm.connError.startsWith(s(R.string.err_connect)) && "refused" in vm.connError, vm.connError)
        rule.onNodeWithText(s(R.string.st_failed)).assertExists()
        rule.onNodeWithText(vm.connError).assertExists()
        // The connect button is back for a retry.
        rule.onNodeWithText(s(R.string.connect)).assertExists()
        // Opening the connection log must show the ConnectException line, and pressing OK must
        // close it again.
        rule.onNodeWithText(s(R.string.conn_log)).performClick()
        rule.onNode(hasText("Error: ConnectException", substring = true)).assertExists()
        rule.onNodeWithText(s(R.string.ok)).performClick()
        rule.onNode(hasText("Error: ConnectException", substring = true)).assertDoesNotExist()
    }
}
