package com.allelio.app.obd

import java.util.Locale
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * ELM327 simulator for demo mode: without a car it returns plausible
 * data and lets you go through the whole interface.
 *
 * Profile: a looping drive — acceleration, highway, braking, stop.
 */
class DemoTransport : ObdTransport {

    private val start = System.currentTimeMillis()
    private var cleared = false
    private val supported = setOf(0x01, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11,
                                  0x14, 0x15, 0x1F, 0x20, 0x21, 0x2F, 0x31, 0x33, 0x3C, 0x40, 0x42, 0x46, 0x5C)
    private var headers = false

    override suspend fun open() { delay(900) }
    override fun close() {}

    private val t: Double get() = (System.currentTimeMillis() - start) / 1000.0

    /// 70 s drive cycle: acceleration → highway → braking → stop.
    private fun speed(): Double {
        val p = t % 70
        return (when {
            p < 14 -> p / 14 * 72                              // acceleration
            p < 42 -> 72 + 6 * sin(p / 4)                      // highway
            p < 54 -> 72 * (1 - (p - 42) / 12)                 // braking
            else -> 0.0                                        // standing at a stop
        }).coerceAtLeast(0.0)
    }

    /// 0…14 s of the cycle — active acceleration on the throttle.
    private fun accelerating() = t % 70 < 14

    private fun rpm(): Double {
        val v = speed()
        if (v < 1) return 790 + Random.nextDouble(-15.0, 15.0)   // idle
        val gear = when { v < 18 -> 1; v < 32 -> 2; v < 48 -> 3; v < 62 -> 4; else -> 5 }
        val ratio = doubleArrayOf(0.0, 120.0, 72.0, 50.0, 38.0, 31.0)[gear]
        return v * ratio * 0.95 + (if (accelerating()) 250 else 0) + Random.nextDouble(-20.0, 20.0)
    }

    /// The engine warms up and holds its working ~90 °C.
    private fun coolant() = min(90.0, 38 + t * 0.6)

    private fun hex(b: IntArray) = b.joinToString("") { "%02X".format(it and 0xFF) }

    /// Support mask for the range starting at base: 4 bytes of 8 bits.
    private fun mask(base: Int): String {
        val bytes = IntArray(4)
        for (i in 0 until 0x20) {
            if (base + i + 1 in supported) bytes[i / 8] = bytes[i / 8] or (0x80 shr (i % 8))
        }
        return hex(bytes)
    }

    /// PID data in hex.
    private fun pidValue(pid: Int): String? {
        val r = rpm(); val v = speed()
        val load = if (v < 1) 22.0 else if (accelerating()) 68.0 else 36.0
        return when (pid) {
            0x00, 0x20, 0x40 -> mask(pid)
            0x01 -> if (cleared) hex(intArrayOf(0, 0x07, 0x65, 0x65))         // codes + monitors
                    else hex(intArrayOf(0x82, 0x07, 0x65, 0x04))              // MIL on, 2 codes
            0x04 -> hex(intArrayOf((load * 2.55).roundToInt()))
            0x05 -> hex(intArrayOf((coolant() + 40).roundToInt()))
            0x06 -> hex(intArrayOf((128 + 4 * sin(t * 3) * 1.28).roundToInt()))
            0x07 -> hex(intArrayOf(if (cleared) 0x81 else 0x8A))              // LTFT (offset 128)
            0x0B -> hex(intArrayOf((if (v < 1) 32.0 else load * 0.9 + 12).roundToInt()))
            0x0C -> { val x = (r * 4).roundToInt(); hex(intArrayOf(x shr 8, x)) }
            0x0D -> hex(intArrayOf(v.roundToInt()))
            0x0E -> hex(intArrayOf(((if (v < 1) 8.0 else 18 + sin(t)) + 64).times(2).roundToInt()))
            0x0F -> hex(intArrayOf(0x40))
            // MAF, g/s
            0x10 -> { val maf = (r / 1000 * load / 100 * 9.5 + 1.2); val x = (maf * 100).roundToInt(); hex(intArrayOf(x shr 8, x)) }
            0x11 -> hex(intArrayOf(((if (v < 1) 4.0 else if (accelerating()) 38.0 else 15.0) * 2.55).roundToInt()))
            // The narrowband O2 sensor swings around 0.45 V
            0x14 -> hex(intArrayOf(((0.45 + 0.4 * sin(t * PI * 1.3)) * 200).roundToInt().coerceIn(10, 190), 0xFF))
            0x15 -> hex(intArrayOf((136.0 + Random.nextInt(-4, 4)).roundToInt(), 0xFF))
            0x1F -> { val x = t.roundToInt(); hex(intArrayOf(x shr 8, x)) }
            // Distance with the MIL on: zero after clearing
            0x21 -> if (cleared) hex(intArrayOf(0, 0)) else hex(intArrayOf(0, 0x25))
            0x2F -> hex(intArrayOf((max(5.0, 62 - t / 120) * 2.55).roundToInt()))
            0x31 -> { val x = if (cleared) (t / 60).roundToInt() else 1240; hex(intArrayOf(x shr 8, x)) }
            0x33 -> hex(intArrayOf(100))
            0x3C -> { val x = ((420 + v * 3 + 40) * 10).roundToInt(); hex(intArrayOf(x shr 8, x)) }
            0x42 -> { val x = 14200 + Random.nextInt(-80, 80); hex(intArrayOf(x shr 8, x)) }
            0x46 -> hex(intArrayOf(0x31))
            0x5C -> hex(intArrayOf((min(96.0, 30 + t * 0.5) + 40).roundToInt()))
            else -> null
        }
    }

    /// VIN, split into frames.
    private fun vinFrames() = textFrames(0x02, "WDD2040481A418273")

    /// Mode 9 answer, split into numbered lines.
    private fun textFrames(pid: Int, text: String): String {
        val data = intArrayOf(0x49, pid, 0x01) + text.map { it.code }.toIntArray()
        val sb = StringBuilder("%03X\r".format(data.size))
        var idx = 0; var frame = 0
        while (idx < data.size) {
            val n = if (frame == 0) 6 else 7
            val chunk = data.copyOfRange(idx, min(data.size, idx + n))
            sb.append("$frame:").append(hex(chunk)).append("\r")
            idx += n; frame++
        }
        return sb.toString()
    }

    /// Answer to a request for several mode 01 PIDs; a long answer is split into frames.
    private fun multi(c: String): String {
        val sb = StringBuilder("41")
        var k = 2
        while (k + 2 <= c.length) {
            val pid = c.substring(k, k + 2).toInt(16)
            if (pid in supported) pidValue(pid)?.let { sb.append("%02X".format(pid)).append(it) }
            k += 2
        }
        val hexStr = sb.toString()
        if (hexStr.length == 2) return "NO DATA\r"      // only unsupported PIDs were requested
        val n = hexStr.length / 2
        if (n <= 7) return "$hexStr\r"
        val out = StringBuilder("%03X\r".format(n))
        var pos = 0; var frame = 0
        while (pos < hexStr.length) {
            val take = if (frame == 0) 12 else 14
            val chunk = hexStr.substring(pos, min(hexStr.length, pos + take))
            out.append("${frame % 16}:").append(chunk.padEnd(take, '0')).append("\r")
            pos += take; frame++
        }
        return out.toString()
    }

    /// Frames of a multi-frame answer: lines 0:, 1: … with the number wrapping after 15.
    private fun frames(data: IntArray): String {
        if (data.size <= 7) return hex(data) + "\r"
        val sb = StringBuilder("%03X\r".format(data.size))
        var idx = 0; var frame = 0
        while (idx < data.size) {
            val n = if (frame == 0) 6 else 7
            sb.append("${frame % 16}:").append(hex(data.copyOfRange(idx, min(data.size, idx + n)))).append("\r")
            idx += n; frame++
        }
        return sb.toString()
    }

    /// On-board monitor tests in $06 format: 9-byte records for each mid.
    private fun demoTests(): Map<Int, List<IntArray>> {
        val components = (0xA2..0xA5).associateWith { id ->
            val (avg, cur) = if (id == 0xA2 && !cleared) 9 to 7 else 0 to 0
            listOf(intArrayOf(id, 0x0B, 0x24, 0, avg, 0, 0, 0xFF, 0xFF),
                   intArrayOf(id, 0x0C, 0x24, 0, cur, 0, 0, 0xFF, 0xFF))
        }
        return mapOf(
            0x01 to listOf(intArrayOf(0x01, 0x01, 0x0A, 0x0E, 0x10, 0x0C, 0, 0x10, 0)),
            0x21 to listOf(intArrayOf(0x21, 0x80, 0x01, 0x01, 0x20, 0, 0, 0x02, 0)),
            0x31 to listOf(intArrayOf(0x31, 0x80, 0x10, 0, 0x40, 0, 0x50, 0x02, 0)),
            0xA1 to listOf(intArrayOf(0xA1, 0x0B, 0x24, 0, 0x0C, 0, 0, 0xFF, 0xFF),
                           intArrayOf(0xA1, 0x0C, 0x24, 0, 0x07, 0, 0, 0xFF, 0xFF)),
        ) + components
    }

    /// $06 answer: for a mid that is a multiple of 0x20 — mask of supported ids in [mid+1..mid+32]
    /// (the next range is flagged while mid < 0xA0); otherwise — test records for the mid.
    private fun mode06(mid: Int): String {
        if (mid % 0x20 == 0) {
            val ids = demoTests().keys.filter { it in (mid + 1)..(mid + 32) } +
                      (if (mid < 0xA0) listOf(mid + 32) else emptyList())
            val bits = IntArray(4)
            for (id in ids) (id - mid - 1).let { bits[it / 8] = bits[it / 8] or (0x80 shr (it % 8)) }
            return frames(intArrayOf(0x46, mid) + bits)
        }
        val recs = demoTests()[mid] ?: return "NO DATA\r"
        return frames(intArrayOf(0x46) + recs.flatMap { it.toList() }.toIntArray())
    }

    override suspend fun exchange(cmd: String, timeoutMs: Long): String {
        delay(if (cmd.startsWith("AT")) 15 else 35)
        val c = cmd.uppercase().replace(" ", "")
        return when {
            c == "ATZ" || c == "ATI" -> "ELM327 v1.5\r"
            c == "ATRV" -> {
                val volt = if (rpm() > 500) 14.2 + Random.nextDouble(-0.1, 0.1) else 12.5
                String.format(Locale.US, "%.1fV\r", volt)
            }
            c == "ATDPN" -> "A6\r"
            c == "ATDP" -> "AUTO, ISO 15765-4 (CAN 11/500)\r"
            c == "ATH1" -> { headers = true; "OK\r" }
            c == "ATH0" -> { headers = false; "OK\r" }
            c.startsWith("AT") -> "OK\r"
            c == "0100" && headers -> "7E8 06 41 00 " + pidValue(0) + "\r"
            // Stored codes, 4300 — no codes
            c == "03" -> if (cleared) "4300\r" else "43 02 03 01 01 71\r".replace(" ", "")
            c == "07" -> if (cleared) "4700\r" else "47 01 04 20\r"
            c == "0A" -> "4A00\r"
            c == "04" -> { cleared = true; "44\r" }        // Mode 04 — clear
            c == "0902" -> vinFrames()          // VIN
            c == "0904" -> textFrames(0x04, "2711530379")
            c == "090A" -> textFrames(0x0A, "ECM\u0000-EngineControl")
            c.length == 4 && c.startsWith("06") -> mode06(c.substring(2).toInt(16))   // $06 by mid
            c == "020200" -> if (cleared) "NO DATA\r" else "42 02 00 03 01\r"
            c.length == 6 && c.startsWith("02") -> {      // freeze frame
                val fpid = c.substring(2, 4).toInt(16)
                val fhex = when (fpid) { 0x04 -> hex(intArrayOf(0x3C)); 0x05 -> hex(intArrayOf(0x7A)); 0x06 -> hex(intArrayOf(0x8C))
                                         0x07 -> hex(intArrayOf(0x8A)); 0x0B -> hex(intArrayOf(0x24)); 0x0C -> hex(intArrayOf(0x0B, 0xB8))
                                         0x0D -> hex(intArrayOf(0x00)); 0x11 -> hex(intArrayOf(0x0C)); else -> null }   // outside the set — NO DATA
                if (fhex == null) "NO DATA\r" else "42%02X00%s\r".format(fpid, fhex)
            }
            // several mode 01 PIDs in one request
            c.length >= 6 && c.length < 15 && c.length % 2 == 0 && c.startsWith("01") -> multi(c)
            c.length == 4 && c.startsWith("01") -> {      // a single mode 01 PID
                val pid = c.substring(2).toInt(16)
                val resp = if (pid == 0x00 || pid in supported) pidValue(pid) else null
                if (resp == null) "NO DATA\r" else "41%02X%s\r".format(pid, resp)
            }
            else -> "?\r"
        }
    }
}
