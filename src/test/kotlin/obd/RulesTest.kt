/*
 * Pins the numeric decoding and verdict rules of the OBD helpers with hand-made inputs, so each
 * expected value can be recomputed from the bytes or samples given. Pids and Mode06 turn raw bytes
 * into values, BatteryCheck and AccelTimer turn timed samples into verdicts, and Diagnosis turns
 * two code lists, three optional live readings and a brand into ordered findings. AccelTimer keeps
 * state, moving through ARMED, RUNNING and WAIT_STOP as samples are fed in time order.
 */
package obd

import com.allelio.app.obd.AccelTimer
import com.allelio.app.obd.BatteryCheck
import com.allelio.app.obd.BatteryCheck.Sample
import com.allelio.app.obd.Diagnosis
import com.allelio.app.obd.Finding
import com.allelio.app.obd.Mode06
import com.allelio.app.obd.Pids
import com.allelio.app.obd.TestResult
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Decoding and verdict rules of Pids, Mode06, BatteryCheck, AccelTimer and Diagnosis. */
class RulesTest {

    @Test fun `Pids decode the data bytes and know their lengths`() {
        fun dec(pid: Int, vararg b: Int) = Pids.get(pid)!!.decode(b)
        // (0x1A × 256 + 0xF8) / 4 = 6904 / 4 = 1726 rpm.
        assertEquals(1726.0, dec(0x0C, 0x1A, 0xF8))
        // With the second byte missing: 0x1A × 256 / 4 = 1664.
        assertEquals(1664.0, dec(0x0C, 0x1A))          // a missing byte reads as zero
        // 0x7A = 122, minus 40 gives 82 °C.
        assertEquals(82.0, dec(0x05, 0x7A))
        // (0x80 − 128) × 100 / 128 = 0, and (0x00 − 128) × 100 / 128 = −100.
        assertEquals(0.0, dec(0x06, 0x80)); assertEquals(-100.0, dec(0x07, 0x00))
        // 0x5A / 200 = 0.45 V; the second byte does not enter.
        assertEquals(0.45, dec(0x14, 0x5A, 0xFF))      // O2 voltage from byte A only
        // 0x3778 = 14200, divided by 1000 gives 14.2 V.
        assertEquals(14.2, dec(0x42, 0x37, 0x78))
        // 0x14 takes two data bytes, 0x0D one, and the unknown 0x99 gives null.
        assertEquals(listOf(2, 1, null), listOf(0x14, 0x0D, 0x99).map { Pids.dataLen(it) })
    }

    @Test fun `Mode06 records, signed limits, scaling and labels`() {
        // After 0x46 come 9-byte records of MID, TID, unit and three 16-bit values; the record for
        // MID 0x20 is not in the result, and the trailing 01 02 are too few for a record.
        val msg = intArrayOf(0x46, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0xA2, 0x0B, 0x24, 0, 9, 0, 0, 0xFF, 0xFF, 0x01, 0x02)
        assertEquals(listOf(TestResult(0xA2, 0x0B, 0x24, 9, 0, 0xFFFF)), Mode06.parse(msg))
        // A reply that does not start with 0x46 gives an empty list.
        assertEquals(emptyList(), Mode06.parse(intArrayOf(0x41, 0x0C)))
        // Unit 0x81 reads the values as signed, so −1 lies within −2..0; unit 0x01 reads them
        // unsigned, and 65535 against 65534..0 fails.
        assertTrue(TestResult(1, 1, 0x81, 0xFFFF, 0xFFFE, 0).passed)      // -1 within -2..0
        assertFalse(TestResult(1, 1, 0x01, 0xFFFF, 0xFFFE, 0).passed)
        // 650 × 0.1 − 40 = 25.0 °C.
        assertEquals("%.1f °C".format(25.0), Mode06.format(0x16, 650))
        assertEquals("o2_heater" to listOf(1, 3), Mode06.label(0x43).let { it.first to it.second.toList() })
        // 0xA5 is cylinder 4, counting 0xA2 as cylinder 1.
        assertEquals(4, TestResult(0xA5, 0x0B, 0x24, 0, 0, 0).cylinder)
    }

    @Test fun `BatteryCheck reads rest, crank dip and charge`() {
        val rest = listOf(Sample(0, 12.6, 0.0), Sample(500, 12.62, 0.0), Sample(1000, 12.58, 0.0))
        val crank = listOf(Sample(1500, 10.4, 250.0), Sample(2000, 11.8, 300.0))
        val run = (0..11).map { Sample(2500L + it * 500, if (it < 6) 14.0 else 14.2, 800.0) }
        // Rest is 12.6 from the three samples before cranking, the crank dip is the lowest value,
        // 10.4, and charge is 14.2, following the later running samples rather than the earlier
        // 14.0.
        assertEquals(BatteryCheck.Verdict(12.6, 10.4, 14.2), BatteryCheck.analyze(rest + crank + run))
        // A shallow dip is no crank; no running frames, no charge; no frames before the start, no rest
        assertEquals(BatteryCheck.Verdict(12.6, null, null), BatteryCheck.analyze(rest + Sample(1500, 12.0, 0.0)))
        assertNull(BatteryCheck.analyze(run).rest)
        // Higher levels mean worse: rest 12.5 → 0, 12.1 → 1, 11.9 → 2; crank 10.0 → 0, 9.7 → 1,
        // 9.5 → 2.
        assertEquals(listOf(0, 1, 2), listOf(12.5, 12.1, 11.9).map { BatteryCheck.restLevel(it) })
        assertEquals(listOf(0, 1, 2), listOf(10.0, 9.7, 9.5).map { BatteryCheck.crankLevel(it) })
        // Charge is level 3 at 15.0, above the 13.8 that gives 0, and drops through 1 and 2 as
        // voltage falls.
        assertEquals(listOf(3, 0, 1, 2), listOf(15.0, 13.8, 13.2, 12.9).map { BatteryCheck.chargeLevel(it) })
    }

    @Test fun `AccelTimer arms at a stop and interpolates the 60 and 100 crossings`() {
        val a = AccelTimer()
        // Two samples at 0 km/h arm the timer.
        a.feed(0.0, 0); a.feed(0.0, 500)
        assertEquals(AccelTimer.State.ARMED, a.state)
        // 10 km/h per second from t = 0.5 s, sampled every 0.5 s, up to 100 km/h
        for (k in 1..20) assertNull(a.feed(k * 5.0, 500L + k * 500))
        assertEquals(AccelTimer.State.RUNNING, a.state)
        val r = a.feed(90.0, 11_000)!!                  // a clear drop in speed ends the run
        // 60 km/h is sampled at 6.5 s and 100 at 10.5 s; t60 = 5.95 and t100 = 9.95 both put the
        // start at 0.55 s, and 9.95 − 5.95 = 4.0.
        assertEquals(5.95, r.t60!!, 1e-9); assertEquals(9.95, r.t100!!, 1e-9); assertEquals(4.0, r.t60to100!!, 1e-9)
        assertNull(r.t400)
        assertEquals(AccelTimer.State.WAIT_STOP, a.state)
        // Moving at the first sample: wait for a stop; a run that never reaches 60 gives nothing
        val b = AccelTimer()
        b.feed(30.0, 0); b.feed(40.0, 500)
        // Moving at the first samples means WAIT_STOP; the 0 km/h sample then arms it, and the
        // drop from 40 to 30 ends a run that never reached 60, so null comes back.
        assertEquals(AccelTimer.State.WAIT_STOP, b.state)
        b.feed(0.0, 1000); b.feed(20.0, 1500); b.feed(40.0, 2000)
        assertNull(b.feed(30.0, 2500))
    }

    @Test fun `Diagnosis groups codes, limp first, past last, live conditions and maker codes`() {
        // Codes only in the second list give findings flagged true; P0301 is in both lists and
        // counts as current.
        val f = Diagnosis.analyze(listOf("P0301", "P2135", "P0171"), listOf("P0420", "P0301"), 800.0, 12.0, 90.0)
        // Findings sort by severity with limp first; P2135 feeds both limp and pedal, and power
        // carries no codes, coming from the live readings.
        assertEquals(listOf(Finding("limp", 3, listOf("P2135"), false), Finding("pedal", 3, listOf("P2135"), false),
            Finding("misfire", 3, listOf("P0301"), false), Finding("mixture", 2, listOf("P0171"), false),
            Finding("power", 2, emptyList(), false), Finding("exhaust", 1, listOf("P0420"), true)), f)
        // A fifth argument of 112.0 alone yields a cooling finding, where 90.0 above did not.
        assertEquals(listOf("cooling"), Diagnosis.analyze(emptyList(), emptyList(), null, null, 112.0).map { it.key })
        assertEquals(emptyList(), Diagnosis.analyze(listOf("P1234"), emptyList(), null, null, null))
        // P1234 gives nothing without a brand but maps to limp and pedal for mercedes.
        assertEquals(listOf("limp", "pedal"), Diagnosis.analyze(listOf("P1234"), emptyList(), null, null, null, "mercedes").map { it.key })
    }
}
