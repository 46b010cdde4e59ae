/*
 * Drives Elm327 three ways: over DemoTransport, over TCP to the Python adapter script, and over
 * in-memory transports that answer from a fixed table, plus direct calls to its static parsers.
 * Each Elm327 runs init first, which sets version, protocol name and the CAN flag that later reads
 * depend on; every read then goes through the transport's exchange as command text and reply text.
 * The demo and TCP tests clear codes near the end, since the reads after that expect an empty
 * stored list.
 */
package obd

import com.allelio.app.TcpTransport
import com.allelio.app.obd.DemoTransport
import com.allelio.app.obd.Ecu
import com.allelio.app.obd.Elm327
import com.allelio.app.obd.EcuNotResponding
import com.allelio.app.obd.Mode06
import com.allelio.app.obd.ObdTransport
import com.allelio.app.obd.Pids
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Elm327 reply parsing: on the demo car, through a socket to stubs/elm327.py, and its parsers' rules. */
class ElmTest {

    @Test fun `demo car answers init, PIDs, VIN, codes, freeze frame, Mode 06 and clear`() = runBlocking {
        // open is a suspend call made here inside runBlocking, before init uses the transport.
        val e = Elm327(DemoTransport().also { it.open() })
        e.init()
        assertEquals("ELM327 v1.5", e.version)
        assertEquals("ISO 15765-4 (CAN 11/500)", e.protocolName)
        assertTrue(e.isCan)
        val sup = e.supportedPids()
        // The supported set is read from the car's bitmaps; 0x08 is missing from the demo's.
        assertTrue(sup.containsAll(listOf(0x0C, 0x0D, 0x05, 0x42, 0x5C)) && 0x08 !in sup)
        assertTrue(Pids.get(0x0C)!!.decode(e.mode01(0x0C)!!) in 700.0..3000.0)
        // Seven PIDs' worth of bytes come back as a multi-frame answer
        assertEquals(setOf(0x0C, 0x0D, 0x05, 0x04, 0x10, 0x2F), e.mode01Multi(listOf(0x0C, 0x0D, 0x05, 0x04, 0x10, 0x2F))!!.keys)
        assertEquals("WDD2040481A418273", e.vin())
        assertEquals(listOf("2711530379"), e.mode09Text(4))
        // Names are returned as the car sends them, leading dash included.
        assertEquals(listOf("ECM", "-EngineControl"), e.mode09Text(0x0A))
        assertEquals(listOf("P0301", "P0171"), e.dtcs(3))
        assertEquals(listOf("P0420"), e.dtcs(7))
        // Mode 0x0A, the permanent codes, is empty on the demo car.
        assertEquals(emptyList(), e.dtcs(0x0A))
        val r = e.readiness()!!
        assertTrue(r.milOn); assertEquals(2, r.dtcCount)
        assertEquals("P0301", e.freezeDtc())
        assertEquals(82.0, Pids.get(0x05)!!.decode(e.freeze(0x05)!!))
        // The third field counts set bits in the 41 00 bitmap; the demo engine reports 16.
        assertEquals(listOf(Ecu("7E8", "engine", 16)), e.findEcus())
        assertTrue(e.mode01(0x0D) != null)                 // headers are off again
        // Entry 1 of the misfire summary is the pair 7 to 9.
        assertEquals(7 to 9, Mode06.misfires(e.mode06())[1])
        assertTrue(e.voltage()!! > 12.0)
        // After clearDtcs both the stored codes and the freeze-frame code are gone.
        assertTrue(e.clearDtcs())
        assertEquals(emptyList(), e.dtcs(3))
        assertNull(e.freezeDtc())
    }

    @Test fun `adapter stand-in over TCP answers init, a PID, VIN and codes`() = runBlocking {
        // The script is started with --port 0 and the port it uses is read from its first output
        // line.
        val p = ProcessBuilder("python3", "stubs/elm327.py", "--port", "0").redirectErrorStream(true).start()
        try {
            val port = p.inputStream.bufferedReader().readLine().trim().toInt()
            val t = TcpTransport("127.0.0.1", port).also { it.open() }
            val e = Elm327(t)
            e.init()                                   // echo on until ATE0, "SEARCHING..." before 41 00
            assertEquals("ELM327 v1.5", e.version)
            assertEquals("ISO 15765-4 (CAN 11/500)", e.protocolName)
            assertTrue(0x5E in e.supportedPids())
            // Only a value inside a range is checked, since the script's live values are not
            // fixed.
            assertTrue(Pids.get(0x05)!!.decode(e.mode01(0x05)!!) in 25.0..90.0)
            assertEquals(6, e.mode01Multi(listOf(0x0C, 0x0D, 0x05, 0x04, 0x10, 0x5E))!!.size)
            assertEquals("WVWZZZAUZFW386752", e.vin())
            assertEquals(listOf("P0171", "P0420"), e.dtcs(3))
            assertEquals(listOf("P0133"), e.dtcs(7))
            assertEquals("P0171", e.freezeDtc())
            assertEquals("7E8", e.findEcus().single().addr)   // headers on: "7E8 06 41 00 ..."
            assertTrue(e.mode06().any { it.mid == 0x21 && !it.passed })
            assertTrue(e.clearDtcs())
            assertEquals(emptyList(), e.dtcs(3))
            assertEquals(listOf("P0420"), e.dtcs(0x0A))   // permanent codes stay
            t.close()
        } finally { p.destroy() }
    }

    /** A transport that answers from a fixed table (unknown commands: "NO DATA"). */
    private fun fake(vararg replies: Pair<String, String>) = object : ObdTransport {
        override suspend fun open() {}
        override fun close() {}
        // The map is rebuilt on every call; any command missing from it gets NO DATA.
        override suspend fun exchange(cmd: String, timeoutMs: Long) = replies.toMap()[cmd] ?: "NO DATA\r"
    }

    @Test fun `init fails when no protocol gets a 41 00 answer`() = runBlocking {
        // Only ATZ is answered, so every 0100 probe gets NO DATA and init must throw.
        assertFailsWith<EcuNotResponding> { Elm327(fake("ATZ" to "ELM327 v2.1\r")).init() }
        // assertFailsWith returns the exception; the trailing Unit makes runBlocking return Unit,
        // the type JUnit expects of a test method.
        Unit
    }

    @Test fun `an ECU scan cancelled mid-probe still turns headers off`() = runBlocking {
        // Follows the last ATH command: ATH1 turns it on, any other ATH command off.
        var headers = false
        val e = Elm327(object : ObdTransport {
            override suspend fun open() {}
            override fun close() {}
            override suspend fun exchange(cmd: String, timeoutMs: Long): String {
                // With headers on, 0100 stalls for a minute, so the scan is still waiting when it
                // is cancelled at 200 ms.
                delay(if (cmd == "0100" && headers) 60_000 else 10)   // an adapter takes a while to answer
                if (cmd.startsWith("ATH")) headers = cmd == "ATH1"
                return if (cmd == "0100") "41 00 BE 1F A8 13\r" else "OK\r"
            }
        })
        val scan = launch { e.findEcus() }
        delay(200); scan.cancelAndJoin()
        // Headers off here means findEcus sent another ATH command after being cancelled.
        assertFalse(headers)
    }

    @Test fun `non-CAN answers - codes without count byte, VIN per line, protocol number`() = runBlocking {
        // ATDPN answers A3 and ATDP a name after AUTO, so protocolName drops that prefix and the
        // non-CAN protocol makes isCan false.
        val e = Elm327(fake("ATZ" to "ELM327 v1.5\r", "0100" to "41 00 BE 1F A8 13\r", "ATDPN" to "A3\r",
            "ATDP" to "AUTO, ISO 9141-2\r", "03" to "43 01 33 04 20 00 00\r43 C1 23 00 00 00 00\r",
            "0902" to "49 02 01 00 00 00 57\r49 02 02 56 57 5A 5A\r49 02 03 5A 41 55 5A\r49 02 04 46 57 33 38\r49 02 05 36 37 35 32\r"))
        e.init()
        assertEquals(false, e.isCan)
        assertEquals("ISO 9141-2", e.protocolName)
        // Non-CAN lines have no count byte: 43 is followed by byte pairs, 01 33 → P0133, 04 20 →
        // P0420, 00 00 dropped, and C1 23 → U0123.
        assertEquals(listOf("P0133", "P0420", "U0123"), e.dtcs(3))
        // Each 49 02 line holds a sequence byte and four data bytes; of the 20 data bytes the
        // three leading zeros are dropped, leaving 17.
        assertEquals("WVWZZZAUZFW386752", e.vin())
        assertEquals(emptyList(), e.mode06())          // Mode 06 is read on CAN only
    }

    @Test fun `code and ECU parsers`() {
        // The top two bits of the first byte pick the letter (00 P, 01 C, 10 B, 11 U), the next
        // two the first digit, the low nibble the second, and the second byte the last two: 0x90
        // 0x1A → B101A.
        assertEquals(listOf("P0133", "B101A", "C0300", "U0100"), listOf(0x01 to 0x33, 0x90 to 0x1A, 0x43 to 0x00, 0xC1 to 0x00)
            .map { Elm327.decodeDtc(it.first, it.second) })
        // CAN multi-frame: count byte skipped, 00 00 padding dropped, a second ECU's message read too
        assertEquals(listOf("P0301", "P0302", "P0303", "P0304", "P0171"), Elm327.parseDtcs(
            listOf("00A", "0: 43 04 03 01 03 02", "1: 03 03 03 04 00 00 00", "43 01 01 71"), 0x43, true))
        // The count is the set bits in the four bytes after 41 00: BE 1F A8 13 has 6 + 5 + 3 + 3 =
        // 17, and 80 00 00 01 has 2; both 11-bit and 29-bit headers become the address.
        assertEquals(listOf(Ecu("7E8", "engine", 17), Ecu("7E9", "gearbox", 2), Ecu("18DAF128", "abs", 1)),
            Elm327.parseEcus(listOf("7E8 06 41 00 BE 1F A8 13", "7E9 06 41 00 80 00 00 01", "18DAF128 06 41 00 00 00 00 01"), true))
        // Without CAN the address is the third header byte (10, 28), and the last byte of each
        // line is not counted as bitmap data.
        assertEquals(listOf(Ecu("10", "engine", 17), Ecu("28", "abs", 1)),
            Elm327.parseEcus(listOf("48 6B 10 41 00 BE 1F A8 13 C4", "48 6B 28 41 00 00 00 00 01 55"), false))
    }
}
