package vm

import android.app.Application
import com.allelio.app.ConnState
import com.allelio.app.ObdViewModel
import com.allelio.app.obd.DemoTransport
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Each job of the view model, run on the app's own demo car (DemoTransport). */
class ObdViewModelTest {

    companion object {
        @get:ClassRule @JvmStatic val root = TemporaryFolder()

        @BeforeClass @JvmStatic fun env() {
            // CSV files go to ~/Downloads/AlleLio; the online look-ups get a closed local port.
            System.setProperty("user.home", root.root.path)
            System.setProperty("allelio.dtcApi", "http://127.0.0.1:9")
            System.setProperty("allelio.vpicApi", "http://127.0.0.1:9")
            System.setProperty("allelio.factsApi", "http://127.0.0.1:9")
        }

        /** Lets the last debounced saves land before the folder goes. */
        @AfterClass @JvmStatic fun settle() = Thread.sleep(600)
    }

    private val vms = ArrayList<ObdViewModel>()

    /** An Application whose data folder is [dir]. */
    private fun app(dir: File) = object : Application() { override val filesDir: File get() = dir }
    private fun newVm(dir: File = root.newFolder()) = ObdViewModel(app(dir)).also { vms += it }

    private fun await(ms: Long = 30_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    private fun demo(): ObdViewModel = newVm().apply {
        connectDemo()
        await(what = "demo connect") { conn == ConnState.CONNECTED || conn == ConnState.FAILED }
        assertEquals(ConnState.CONNECTED, conn, connError)
    }

    @After fun stop() { vms.forEach { it.disconnect() } }

    @Test fun connectsAndReadsPids() {
        val vm = demo()
        assertEquals(17, vm.vin.length)
        assertTrue(0x0C in vm.supported && 0x0D in vm.supported)
        assertTrue(vm.elmVersion.isNotEmpty() && vm.protocolName.isNotEmpty())
        // The demo car is bound to the garage and made active.
        assertEquals("demo", vm.settings.activeCarId)
        assertEquals(vm.vin, vm.activeCar?.vin)
        await(what = "rpm") { vm.live[0x0C] != null && vm.live[0x05] != null }
        assertTrue(vm.live[0x0C]!!.value > 500.0)
        await(what = "requests per second") { vm.requestsPerSec > 0 }
        vm.disconnect()
        assertEquals(ConnState.IDLE, vm.conn)
        assertTrue(vm.connectionLog().contains("ATZ"))
    }

    @Test fun scansCodesWithLocalText() {
        val vm = demo()
        val first = vm.lastScan
        vm.scanCodes()
        await(what = "scan") { vm.lastScan != first && !vm.dtcBusy }
        assertEquals(DEMO_CODES, vm.stored.map { it.code }.toSet())
        vm.stored.forEach { assertTrue(it.known && it.title.isNotBlank() && it.title != "?", "${it.code}: ${it.title}") }
        assertEquals(true, vm.readiness?.milOn)
        assertNotNull(vm.freezeDtc)
        // Both scans (connect + this one) are in the history, newest last.
        val rec = vm.data.scans.last()
        assertEquals(2, vm.data.scans.size)
        assertEquals(DEMO_CODES, rec.stored.toSet())
        assertEquals("demo", rec.carId)
    }

    @Test fun clearsCodes() {
        val vm = demo()
        assertTrue(vm.stored.isNotEmpty())
        vm.clearCodes()
        await(what = "clear") { vm.stored.isEmpty() && !vm.dtcBusy }
        assertEquals(false, vm.readiness?.milOn)
        assertNull(vm.freezeDtc)
    }

    @Test fun readsFreezeFrame() {
        val vm = demo()
        val ff = runBlocking { vm.loadFreezeFrame() }.associate { it.first.code to it.second }
        assertEquals(750.0, ff[0x0C])          // 0x0BB8 / 4
        assertEquals(82.0, ff[0x05])           // 0x7A - 40
        assertNull(ff[0x10], "a PID the frame lacks is left out")
    }

    @Test fun readsMode06() {
        val vm = demo()
        vm.readTests()
        await(what = "mode 06") { vm.tests != null && !vm.testsBusy }
        val tests = vm.tests!!
        // Misfire counters of cylinder 1 (MID A2) carry the demo's misfires.
        val cyl1 = tests.filter { it.cylinder == 1 }
        assertTrue(cyl1.any { it.value > 0 }, "$cyl1")
        assertTrue(tests.any { it.mid == 0x01 })
    }

    @Test fun givesBatteryVerdict() {
        val vm = demo()
        vm.startBatteryTest()
        await(20_000, "battery test") { vm.battPhase == ObdViewModel.BattPhase.DONE }
        val v = vm.battVerdict!!
        // The demo engine already runs: no rest or crank figure, a charge near 14.2 V.
        assertNull(v.rest); assertNull(v.crank)
        assertEquals(14.2, v.charge!!, 0.15)
    }

    @Test fun savesTrip() {
        val vm = demo()
        assertTrue(vm.tripActive)
        // Trips under 0.3 km are dropped; the demo drive passes that in about 20 s.
        await(45_000, "0.3 km") { vm.tripKm >= 0.31 }
        vm.disconnect()
        await(what = "trip saved") { vm.data.trips.isNotEmpty() }
        val t = vm.data.trips.single()
        assertEquals("demo", t.carId)
        assertTrue(t.km >= 0.3 && t.maxKmh > 30 && t.liters > 0.0, "$t")
        assertTrue(!vm.tripActive)
    }

    @Test fun raisesAlarm() {
        // Alarms stay quiet in demo mode, so the demo car answers here through a local Wi-Fi adapter.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { server.accept().use { s -> serveDemo(s.getInputStream(), s.getOutputStream()) } }
        val vm = newVm()
        vm.updateSettings { it.copy(wifiHost = "127.0.0.1", wifiPort = server.localPort, alarmCoolant = 30) }
        vm.connectWifi()
        await(what = "overheat alarm") { vm.alarm != null || vm.conn == ConnState.FAILED }
        assertEquals("overheat", vm.alarm?.key, vm.connError)
        assertFalse(vm.isDemo)
        // The adapter is remembered for a quick connect.
        assertTrue(vm.canQuickConnect)
        vm.dismissAlarm()
        assertNull(vm.alarm)
        server.close()
    }

    /** The ELM327 side of a Wi-Fi adapter: commands end at CR, replies at the '>' prompt. */
    private fun serveDemo(inp: java.io.InputStream, out: java.io.OutputStream) {
        val car = DemoTransport()
        val cmd = StringBuilder()
        while (true) {
            val b = inp.read()
            if (b < 0) return
            if (b == '\r'.code) {
                val reply = runBlocking { car.exchange(cmd.toString(), 1000) }
                out.write((reply + "\r>").toByteArray(Charsets.US_ASCII)); out.flush()
                cmd.setLength(0)
            } else cmd.append(b.toChar())
        }
    }

    @Test fun keepsGarage() {
        val vm = newVm()
        vm.addCar("  Lada ")
        val car = vm.data.cars.single()
        assertEquals("Lada", car.name)
        assertEquals(car.id, vm.settings.activeCarId)
        vm.renameCar(car.id, "Niva")
        vm.renameCar(car.id, "   ")             // a blank name keeps the old one
        assertEquals("Niva", vm.activeCar?.name)
        vm.addCar("")
        val second = vm.data.cars.last()
        assertNotEquals(car.id, second.id)
        vm.selectCar(car.id)
        assertEquals(car.id, vm.activeCar?.id)
        vm.deleteCar(car.id)
        assertEquals(listOf(second.id), vm.data.cars.map { it.id })
        assertEquals(second.id, vm.settings.activeCarId)
    }

    @Test fun writesCsv() {
        val vm = demo()
        vm.toggleRecording()
        assertTrue(vm.recording)
        await(what = "rows") { vm.recRows >= 3 }
        vm.toggleRecording()
        await(what = "file listed") { vm.data.files.isNotEmpty() }
        val f = vm.data.files.single()
        assertEquals("text/csv", f.mime)
        val file = File(File(root.root, "Downloads/AlleLio"), f.name)
        val lines = file.readLines()
        assertTrue(lines[0].startsWith("\ufefftime,"), lines[0])
        assertTrue(lines.size >= 4)
        // One cell per header column on every row.
        val cols = lines[0].split(',').size
        lines.drop(1).forEach { assertEquals(cols, it.split(',').size, it) }
    }

    @Test fun readsDataBack() {
        val dir = root.newFolder()
        val vm = newVm(dir)
        vm.addCar("Volga")
        vm.updateSettings { it.copy(miles = true) }
        await(what = "data.json") { File(dir, "data.json").let { it.exists() && it.readText().contains("Volga") } }
        val again = newVm(dir)
        assertEquals(vm.data, again.data)
        assertTrue(again.settings.miles)
    }
}

/** The stored codes the demo car reports. */
private val DEMO_CODES = setOf("P0301", "P0171")
