/*
 * Turns an OBD-II Mode 06 response into TestResult records and offers helpers for presenting them.
 * parse walks the byte array, format scales a raw 16-bit value by its unit-and-scaling code, label
 * maps a monitor ID to a text tag plus index numbers, and misfires folds parsed results into
 * per-cylinder pairs. The object holds no state, so the functions can be called in any order.
 */
package com.allelio.app.obd

import java.util.Locale

/** OBD-II Mode 06 parser: on-board monitoring test results and value scaling. */
object Mode06 {

    fun parse(msg: IntArray): List<TestResult> {
        // A response must start with the byte 0x46, or the result is an empty list.
        if (msg.isEmpty() || msg[0] != 0x46) return emptyList()
        val out = mutableListOf<TestResult>()
        var i = 1
        // Records are 9 bytes long starting at index 1, and trailing bytes that cannot fill a
        // whole record are dropped. For example, a 23-byte message yields records at 1 and 10,
        // then stops at 19 because 28 > 23.
        while (i + 9 <= msg.size) {
            val mid = msg[i]
            // Any MID that is a multiple of 32 (0x00, 0x20, 0x40 and so on) is skipped, but still
            // consumes a full 9-byte record.
            if (mid % 32 == 0) { i += 9; continue }
            // Each value is built big-endian from two bytes, so 0x01, 0x2C gives 300. This assumes
            // every entry is within 0..255.
            out += TestResult(
                mid, msg[i + 1], msg[i + 2],
                (msg[i + 3] shl 8) or msg[i + 4],
                (msg[i + 5] shl 8) or msg[i + 6],
                (msg[i + 7] shl 8) or msg[i + 8],
            )
            i += 9
        }
        return out
    }

    /** UAS → (multiplier, offset, unit). */
    private fun scaling(uas: Int): Triple<Double, Double, String> = when (uas) {
        // The codes paired with 0x8x share the same multiplier, offset and unit as their lower
        // counterparts.
        0x01, 0x81 -> Triple(1.0, 0.0, "")
        0x02, 0x82 -> Triple(0.1, 0.0, "")
        0x03, 0x83 -> Triple(0.01, 0.0, "")
        0x04, 0x84 -> Triple(0.001, 0.0, "")
        0x05, 0x85 -> Triple(3.05e-05, 0.0, "")
        0x06, 0x86 -> Triple(0.000305, 0.0, "")
        0x07, 0x87 -> Triple(0.25, 0.0, "rpm")
        0x08, 0x88 -> Triple(0.01, 0.0, "km/h")
        0x09, 0x89 -> Triple(1.0, 0.0, "km/h")
        0x0A, 0x8A -> Triple(0.122, 0.0, "mV")
        0x0B, 0x8B -> Triple(0.001, 0.0, "V")
        0x0C, 0x8C -> Triple(0.01, 0.0, "V")
        0x0D, 0x8D -> Triple(1.0 / 256.0, 0.0, "mA")
        0x0E, 0x8E -> Triple(0.001, 0.0, "A")
        0x0F -> Triple(0.01, 0.0, "A")
        0x10, 0x90 -> Triple(1.0, 0.0, "ms")
        0x11 -> Triple(100.0, 0.0, "ms")
        0x12 -> Triple(1.0, 0.0, "s")
        0x13 -> Triple(1.0, 0.0, "mΩ")
        0x14 -> Triple(1.0, 0.0, "Ω")
        0x15 -> Triple(1.0, 0.0, "kΩ")
        0x16 -> Triple(0.1, -40.0, "°C")
        0x17 -> Triple(0.01, 0.0, "kPa")
        0x18 -> Triple(0.0117, 0.0, "kPa")
        0x19 -> Triple(0.079, 0.0, "kPa")
        0x1A -> Triple(1.0, 0.0, "kPa")
        0x1B -> Triple(10.0, 0.0, "kPa")
        0x1C, 0x9C -> Triple(0.01, 0.0, "°")
        0x1D, 0x9D -> Triple(0.5, 0.0, "°")
        0x1E -> Triple(3.05e-05, 0.0, "λ")
        0x1F -> Triple(0.05, 0.0, "A/F")
        0x20 -> Triple(0.0039062, 0.0, "")
        0x21 -> Triple(1.0, 0.0, "mHz")
        0x22 -> Triple(1.0, 0.0, "Hz")
        0x23 -> Triple(1.0, 0.0, "kHz")
        0x24 -> Triple(1.0, 0.0, "")
        0x25 -> Triple(1.0, 0.0, "km")
        0x27 -> Triple(0.01, 0.0, "g/s")
        0x2F, 0xAF -> Triple(0.01, 0.0, "%")
        0x30, 0xB0 -> Triple(0.001526, 0.0, "%")
        0x31 -> Triple(0.001, 0.0, "L")
        0x34 -> Triple(1.0, 0.0, "min")
        0x35 -> Triple(10.0, 0.0, "ms")
        0x39 -> Triple(0.01, -327.68, "%")
        0x40 -> Triple(1.0, 0.0, "ppm")
        0x96 -> Triple(0.1, 0.0, "°C")
        0xAD -> Triple(0.01, 0.0, "mg")
        0xAE -> Triple(0.1, 0.0, "mg")
        0xFC -> Triple(0.01, 0.0, "kPa")
        0xFD -> Triple(0.001, 0.0, "kPa")
        0xFE -> Triple(0.25, 0.0, "Pa")
        else -> Triple(1.0, 0.0, "")
    }

    fun format(uas: Int, v: Int): String {
        val (k, off, unit) = scaling(uas)
        // For example, code 0x16 with v = 650 gives 650 × 0.1 − 40 = 25.0.
        val r = v * k + off
        val dec = when {
            // The decimal places depend only on the multiplier, so 0.0117 gives 2 and 3.05e-05
            // gives 3.
            k >= 1.0 -> 0; k >= 0.1 -> 1; k >= 0.01 -> 2; else -> 3
        }
        // The number is rendered with the default locale's decimal separator, so the output can
        // differ between devices.
        val s = "%.${dec}f".format(Locale.getDefault(), r)
        return if (unit.isEmpty()) s else "$s $unit"
    }

    /** MID → (tag, [numbers]). */
    fun label(mid: Int): Pair<String, IntArray> = when (mid) {
        in 0x01..0x10 -> "o2" to intArrayOf((mid - 1) / 4 + 1, (mid - 1) % 4 + 1)
        0x21, 0x22, 0x23, 0x24 -> "cat" to intArrayOf(mid - 0x20)
        0x31, 0x32, 0x33, 0x34 -> "egr" to intArrayOf(mid - 0x30)
        0x35, 0x36, 0x37, 0x38 -> "vvt" to intArrayOf(mid - 0x34)
        in 0x39..0x3D -> "evap" to intArrayOf()
        in 0x41..0x50 -> "o2_heater" to intArrayOf((mid - 0x41) / 4 + 1, (mid - 0x41) % 4 + 1)
        0x61, 0x62, 0x63, 0x64 -> "cat_heat" to intArrayOf(mid - 0x60)
        0x71, 0x72, 0x73, 0x74 -> "air" to intArrayOf(mid - 0x70)
        0x81, 0x82, 0x83, 0x84 -> "fuel" to intArrayOf(mid - 0x80)
        0x85, 0x86 -> "boost" to intArrayOf(mid - 0x84)
        // MIDs 0x90 and 0x98 map to 1, and 0x91 and 0x99 map to 2.
        0x90, 0x91, 0x98, 0x99 -> "nox" to intArrayOf(if (mid == 0x90 || mid == 0x98) 1 else 2)
        0xA1 -> "misfire_all" to intArrayOf()
        in 0xA2..0xAD -> "cyl" to intArrayOf(mid - 0xA1)
        0xB0, 0xB1 -> "pm" to intArrayOf(mid - 0xAF)
        else -> "other" to intArrayOf()
    }

    /** Cylinder → (TID 0x0C value, TID 0x0B value). */
    fun misfires(results: List<TestResult>): Map<Int, Pair<Int, Int>> {
        // The map is sorted by cylinder number, so iteration is in ascending order.
        val out = sortedMapOf<Int, Pair<Int, Int>>()
        results.filter { it.cylinder > 0 }.forEach { r ->
            val cur = out[r.cylinder] ?: (0 to 0)
            // TID 0x0C fills the first slot and 0x0B fills the second. A slot with no matching
            // result stays 0, and if a TID repeats for the same cylinder, the last one wins.
            out[r.cylinder] = when (r.tid) {
                0x0B -> cur.first to r.value
                0x0C -> r.value to cur.second
                else -> cur
            }
        }
        return out
    }
}
