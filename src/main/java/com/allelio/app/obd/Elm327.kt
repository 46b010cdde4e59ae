package com.allelio.app.obd

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Locale

/** High-level ELM327 driver: init, ECU discovery, Mode 01/03/07 etc. */
class Elm327(private val t: ObdTransport) {

    var version = ""
        private set
    var protocolName = ""
        private set
    var isCan = true
        private set
    var isStn = false          // OBDLink (STN chip) detected
        private set
    var multiPid = true   // combine several PIDs into one request if the car answers
        private set
    private var multiFails = 0

    /** Timestamped log of exchanges and results, last 400 lines. */
    val log = ArrayDeque<String>()
    private val startMs = System.currentTimeMillis()

    @Synchronized
    private fun addLog(s: String) {
        // The timestamp is seconds since this object was created, with one decimal place.
        val t = (System.currentTimeMillis() - startMs) / 1000.0
        log.addLast("%6.1f  %s".format(Locale.US, t, s))
        while (log.size > 400) log.removeFirst()
    }

    fun logText(): String = synchronized(this) { log.joinToString("\n") }

    private suspend fun ex(cmd: String, timeoutMs: Long, quiet: Boolean = false): String {
        val r = try {
            t.exchange(cmd, timeoutMs)
        } catch (e: ObdTimeout) {
            addLog("> $cmd  ← (no answer in ${timeoutMs} ms)"); throw e
        } catch (e: Exception) {
            addLog("> $cmd  ← ERROR ${e.javaClass.simpleName}: ${e.message}"); throw e
        }
        // Quiet requests are only logged when the answer contains no '4'.
        if (!quiet || !r.contains('4'))
            addLog("> $cmd  ← " + r.replace("\r", " | ").replace("\n", " ").trim())
        return r
    }

    /**
     * Initialise adapter and pick a protocol. If [protocol] is "0" we try them one
     * at a time, verifying "0100" responds.
     */
    suspend fun init(protocol: String = "0", onStatus: (String) -> Unit = {}) {
        addLog("init, requested protocol $protocol")
        // ATZ is retried once after a timeout. A second timeout propagates to the caller.
        val reset = try { ex("ATZ", 4000) } catch (e: ObdTimeout) { ex("ATZ", 4000) }
        version = reset.split('\r', '\n').map { it.trim() }
            .lastOrNull { it.contains("ELM", true) || it.contains("v", true) } ?: ""
        delay(200)
        try { ex("ATE0", 2000) } catch (e: ObdTimeout) { }                // echo off
        // OBDLink adapters answer STI with their STN chip id.
        val sti = try { ex("STI", 1500) } catch (e: ObdTimeout) { "" }
        sti.split('\r', '\n').map { it.trim() }.firstOrNull { it.startsWith("STN") }?.let {
            isStn = true
            version = "OBDLink · $it"
        }
        // Linefeeds, spaces and headers off; adaptive timing mode 1.
        listOf("ATL0", "ATS0", "ATH0", "ATAT1").forEach { try { ex(it, 2000) } catch (e: ObdTimeout) { } }

        // Automatic search is tried first, then the CAN protocols, then the older buses.
        val order = if (protocol != "0") listOf(protocol) else listOf("0", "6", "7", "8", "9", "5", "4", "3", "1", "2", "A")
        var connected = false
        for (p in order) {
            onStatus(p)
            try { ex("ATSP$p", 2000) } catch (e: ObdTimeout) { }
            // automatic search (SP0) gets a longer timeout
            val probe = try { raw("0100", timeoutMs = if (p == "0") 15000 else 9000) } catch (e: ObdTimeout) { emptyList() }
            // A protocol only counts as found when a 41 00 answer arrives. Otherwise ATPC closes
            // it before the next attempt.
            if (probe.any { it.replace(" ", "").startsWith("4100") }) { connected = true; break }
            try { ex("ATPC", 1500) } catch (e: Exception) { }
        }
        if (!connected) throw EcuNotResponding()

        // ATDPN prefixes the number with "A" when the protocol was chosen automatically.
        val dpn = try { ex("ATDPN", 2000).trim().removePrefix("A").trim() } catch (e: Exception) { "" }
        // Protocol numbers 6 to C are CAN. An unreadable answer defaults to CAN.
        isCan = dpn.isEmpty() || dpn.first() in "6789ABC"
        protocolName = try {
            ex("ATDP", 2000).lines().map { it.trim() }.firstOrNull { it.isNotEmpty() }
                ?.removePrefix("AUTO, ")?.removePrefix("AUTO,") ?: ""
        } catch (e: Exception) { "" }
        addLog("connected: $protocolName (can=$isCan)")
    }

    /**
     * Find the ECUs that answer PID 00, reading the answer with headers on.
     */
    suspend fun findEcus(): List<Ecu> {
        // The finally block puts headers back off even if the probe throws or the coroutine is
        // cancelled. mode01 and the other parsers expect answers to begin with the service byte,
        // not an ID.
        val lines = try {
            try { ex("ATH1", 2000) } catch (e: ObdTimeout) { }
            try { raw("0100", timeoutMs = 6000) } catch (e: ObdTimeout) { emptyList() }
        } finally {
            // Headers off again; repeat until the bus answers 0100 once more. NonCancellable lets
            // these calls run after a cancel too.
            withContext(NonCancellable) {
                for (attempt in 0 until 3) {
                    try { ex("ATH0", 2000) } catch (e: Exception) { }
                    val ok = try {
                        raw("0100", timeoutMs = 6000).any { it.replace(" ", "").startsWith("4100") }
                    } catch (e: Exception) { false }
                    if (ok) break
                    delay(300)
                }
            }
        }
        val ecus = parseEcus(lines, isCan)
        addLog("ECUs → " + if (ecus.isEmpty()) "none parsed"
        else ecus.joinToString(" ") { "${it.addr}(${it.kind},${it.pids} pids)" })
        return ecus
    }

    /**
     * Raw exchange returning response lines. Filters echo, prompts, status strings.
     * [quiet] keeps answers out of the log.
     */
    suspend fun raw(cmd: String, timeoutMs: Long = 3000, quiet: Boolean = false): List<String> {
        val r = ex(cmd, timeoutMs, quiet)
        // The echoed command is dropped in case ATE0 did not take effect.
        return r.split('\r', '\n').map { it.trim() }.filter { it.isNotEmpty() }
            .filterNot { it == cmd || it.startsWith("SEARCHING") || it.startsWith("BUS INIT") }
            .filterNot { it.startsWith("NO DATA") || it == "?" || it.startsWith("STOPPED")
                || it.startsWith("CAN ERROR") || it.startsWith("BUS ERROR") || it.startsWith("ERROR")
                || it.startsWith("UNABLE TO CONNECT") || it.startsWith("BUFFER FULL")
                || it.startsWith("FB ERROR") || it.startsWith("DATA ERROR") || it.startsWith("<") }
    }

    private fun hexBytes(s: String): IntArray? {
        val clean = s.replace(" ", "")
        if (clean.length % 2 != 0) return null
        if (clean.any { it !in "0123456789ABCDEFabcdef" }) return null
        return IntArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16) }
    }

    /** Mode 01 single PID → data bytes (A,B,...) or null. */
    suspend fun mode01(pid: Int): IntArray? {
        val prefix = "41%02X".format(pid)
        val lines = raw("01%02X".format(pid), quiet = true)
        for (l in lines) {
            val hex = l.replace(" ", "")
            if (!hex.startsWith(prefix)) continue
            // Skipping four characters removes 41 and the PID byte, leaving the data bytes A, B
            // and so on.
            val payload = hex.substring(4)
            val b = hexBytes(payload) ?: continue
            return b
        }
        return null
    }

    /**
     * Up to 6 PIDs in one Mode 01 request (CAN only). Returns null when the
     * combined answer can't be read.
     */
    suspend fun mode01Multi(pids: List<Int>): Map<Int, IntArray>? {
        if (!isCan || !multiPid || pids.size < 2) return null
        val ask = pids.take(6)
        val cmd = "01" + ask.joinToString("") { "%02X".format(it) }
        val lines = raw(cmd, quiet = true)
        // Keep only the first responder's message: a second frame index 0 or a
        // second plain answer belongs to the next ECU.
        val hex = StringBuilder()
        var started = false
        for (l in lines) {
            val m = framePrefix.find(l)
            if (m != null) {
                // Frame index 0 opens a message. A second index 0 means another ECU has started
                // answering.
                if (m.groupValues[1] == "0") { if (started) break; started = true }
                hex.append(m.groupValues[2].replace(" ", ""))
                continue
            }
            val h = l.replace(" ", "")
            if (h.length <= 3 || !h.startsWith("41")) continue
            if (started) break; started = true     // second ECU without frame indices = stop
            hex.append(h)
        }
        // A trailing lone nibble is dropped so hexBytes can still parse the rest.
        val clean = hex.toString().let { if (it.length % 2 == 1) it.dropLast(1) else it }
        val b = hexBytes(clean)
        val out = LinkedHashMap<Int, IntArray>()
        if (b != null && b.isNotEmpty() && b[0] == 0x41) {
            var i = 1
            while (i < b.size) {
                val pid = b[i]
                val len = Pids.dataLen(pid) ?: break
                // Parsing stops at the first PID with unknown length, at a PID that was not asked
                // for, or at a truncated value, because the boundaries after that point can't be
                // trusted.
                if (pid !in ask || i + 1 + len > b.size) break
                out[pid] = b.copyOfRange(i + 1, i + 1 + len); i += 1 + len
            }
        }
        if (out.isEmpty()) {
            // Two failures in a row and combined requests are switched off.
            multiFails++; if (multiFails >= 2) multiPid = false
            return null
        }
        // Only consecutive failures count toward switching combined requests off.
        multiFails = 0
        return out
    }

    /** Read Mode 01 support bitmap(s) → set of supported PIDs. */
    suspend fun supportedPids(): Set<Int> {
        val out = mutableSetOf<Int>()
        var base = 0
        // Pages are read at 00, 20 and so on up to A0, so PIDs up to 0xC0 can be reported.
        while (base <= 0xA0) {
            val d = mode01(base) ?: break
            if (d.size < 4) break
            for (i in 0 until 32) {
                val byte = d[i / 8]
                // Bit i, counted from the top bit of byte A, marks PID base+i+1. For example, with
                // A=0xBE the top bit means PID 01 is supported. The lowest bit of D marks
                // base+0x20, which means the next page exists.
                if (byte and (0x80 shr (i % 8)) != 0) out += (base + i + 1)
            }
            if ((base + 32) in out) base += 32 else break  // next page only if advertised
        }
        return out
    }

    // --------- Mode 06 (on-board monitor results) ---------

    /**
     * Reassemble multi-frame answers: "0:"/"1:" prefixed lines, optionally after a
     * length line ("019"), or single plain lines. Returns each message as bytes,
     * cut to the announced length, keeping only messages that start with [respMode].
     */
    private fun messages(lines: List<String>, respMode: Int): List<IntArray> {
        val out = mutableListOf<IntArray>()
        var cur: StringBuilder? = null; var expected = -1
        fun flush() {
            val s = cur ?: return
            var hex = s.toString(); if (hex.length % 2 == 1) hex = hex.dropLast(1)
            var b = hexBytes(hex)
            // The last frame can carry padding beyond the announced length, so bytes past it are
            // dropped.
            if (b != null && expected > 0 && b.size > expected) b = b.copyOf(expected)
            if (b != null && b.isNotEmpty() && b[0] == respMode) out += b
            cur = null; expected = -1
        }
        for (l in lines) {
            val m = framePrefix.find(l)
            val h = l.replace(" ", "")
            when {
                m != null -> {
                    val idx = m.groupValues[1]
                    // flush() resets expected, so the length announced on the line before frame 0
                    // is saved and restored for the new message.
                    if (idx == "0") { val e = expected; flush(); expected = e; cur = StringBuilder() }
                    (cur ?: StringBuilder().also { cur = it }).append(m.groupValues[2].replace(" ", ""))
                }
                // A bare three-hex-digit line announces the total message length in bytes. For
                // example, "019" means 25 bytes, and anything past that is cut off as padding.
                h.length == 3 && h.all { it in "0123456789ABCDEFabcdef" } -> {
                    flush(); expected = h.toInt(16)
                }
                h.startsWith("%02X".format(respMode)) -> {
                    // A plain single-line answer is a complete message, so it is flushed at once
                    // and does not absorb later lines.
                    flush(); cur = StringBuilder(h); flush()
                }
            }
        }
        flush()
        return out
    }

    /**
     * Mode 06: ask which monitor IDs exist, read each, parse the values.
     */
    suspend fun mode06(): List<TestResult> {
        if (!isCan) return emptyList()
        // Supported MIDs: same bitmap scheme as Mode 01, one request per 0x20 page.
        val supported = mutableListOf<Int>()
        var base = 0
        while (base <= 0xE0) {
            val lines = try { raw("06%02X".format(base), timeoutMs = 4000) } catch (e: ObdTimeout) { break }
            // The answer must echo the requested base, so a stray message from another page is not
            // read as this one.
            val d = messages(lines, 0x46).firstOrNull { it.size >= 6 && it[1] == base } ?: break
            // The message layout is 46, the requested base, then the four bitmap bytes from index
            // 2 on.
            for (i in 0 until 32) if (d[2 + i / 8] and (0x80 shr (i % 8)) != 0) supported += base + i + 1
            if ((base + 32) in supported) base += 32 else break
        }
        // MIDs at multiples of 0x20 are the page requests themselves and carry no test values.
        val mids = supported.filter { it % 0x20 != 0 }   // 0x20, 0x40, … only report support
        val out = mutableListOf<TestResult>()
        for (mid in mids) {
            val lines = try { raw("06%02X".format(mid), timeoutMs = 4000) } catch (e: ObdTimeout) { continue }
            for (m in messages(lines, 0x46)) out += Mode06.parse(m).filter { it.mid == mid }
        }
        addLog("mode 06 → ${supported.size} monitors, ${out.size} tests, ${out.count { !it.passed }} out of limits")
        return out.distinct()
    }

    /** 'ATRV' adapter supply voltage, e.g. 13.8, or null. */
    suspend fun voltage(): Double? {
        val lines = try { raw("ATRV", timeoutMs = 1500, quiet = true) } catch (e: ObdTimeout) { return null }
        val v = lines.firstOrNull() ?: return null
        return v.replace("V", "").trim().toDoubleOrNull()
    }

    /** VIN via Mode 09 PID 02. Returns 17-char VIN or null. */
    suspend fun vin(): String? {
        val lines = try { raw("0902", timeoutMs = 6000) } catch (e: ObdTimeout) { return null }
        if (lines.isEmpty()) return null
        val sb = StringBuilder()
        if (isCan) {
            // gather payload bytes after the "49 02 .." header across multi-frame
            val hex = lines.filterNot { it.length <= 3 && !it.contains(':') }
                .joinToString("") { it.substringAfter(':').replace(" ", "") }
            val idx = hex.indexOf("4902")
            if (idx < 0) return null
            // Six hex characters skip 49, 02 and the item count byte.
            val payload = hex.substring(idx + 6)
            // payload after 49 02 and the item count byte
            hexBytes(if (payload.length % 2 == 1) payload.dropLast(1) else payload)?.let { d ->
                for (b in d) sb.append(b.toChar())
            }
        } else {
            for (l in lines) {
                val h = l.replace(" ", "")
                if (h.startsWith("4902")) {
                    // Six hex characters skip 49, 02 and one more byte per line.
                    val payload = h.substring(6)
                    hexBytes(payload)?.let { d -> for (b in d) sb.append(b.toChar()) }
                }
            }
        }
        // Only letters and digits are kept, so padding and zero bytes fall away.
        val vin = sb.toString().filter { it.isLetterOrDigit() }.uppercase()
        // The last 17 characters are taken. For example, a 20-character run keeps only its tail.
        return if (vin.length >= 17) vin.takeLast(17) else null
    }

    /** Mode 03/07/0A DTC list. */
    suspend fun dtcs(mode: Int): List<String> {
        val lines = try { raw("%02X".format(mode), timeoutMs = 8000) } catch (e: ObdTimeout) { return emptyList() }
        val out = parseDtcs(lines, 0x40 + mode, isCan)
        addLog("mode %02X → %s".format(mode, if (out.isEmpty()) "no codes" else out.joinToString(" ")))
        return out
    }

    /**
     * Service 18 (KWP-2000 read DTCs by status) on non-CAN buses: code → status
     * byte, or null when not supported. All-zero codes are skipped.
     */
    suspend fun kwpDtcs(): Map<String, Int>? {
        if (isCan) return null
        // Retry on no answer or on negative responses 78 (pending) / 21 (busy).
        var lines = emptyList<String>(); var pos = -1
        for (attempt in 0 until 3) {
            if (attempt > 0) delay(600)
            lines = try { raw("1802FF00", timeoutMs = 8000) } catch (e: ObdTimeout) { emptyList() }
            // 0x58 is the positive answer to service 0x18, which is the service ID plus 0x40.
            pos = lines.indexOfFirst { it.replace(" ", "").startsWith("58") }
            if (pos >= 0) break
            val nr = lines.map { it.replace(" ", "") }.firstOrNull { it.startsWith("7F18") }
            // Missing answers and negative codes 78 or 21 are retried. Any other negative code
            // ends the attempts.
            if (nr == null || nr.startsWith("7F1878") || nr.startsWith("7F1821")) continue else break
        }
        if (pos < 0) {
            addLog("KWP 18 → not supported")
            return null
        }
        val hex = lines.drop(pos).joinToString("") { it.replace(" ", "") }
        val b = hexBytes(if (hex.length % 2 == 1) hex.dropLast(1) else hex) ?: return null
        // Byte 1 is the DTC count, and each DTC takes three bytes. For example, 58 02 01 33 E0 04
        // 20 24 gives P0133 with status E0 and P0420 with status 24.
        val count = b.getOrElse(1) { 0 }
        val out = mutableMapOf<String, Int>()
        var i = 2
        // The condition requires all three bytes of an entry to be present.
        while (i + 2 < b.size && out.size < count) {
            val a = b[i]; val b2 = b[i + 1]; val status = b[i + 2]
            // all-zero entries are skipped
            if (a != 0 || b2 != 0) out[decodeDtc(a, b2)] = status
            i += 3
        }
        addLog("KWP 18 → ${if (out.isEmpty()) "no codes" else out.entries.joinToString(" ") { "%s(%02X)".format(it.key, it.value) }}")
        return out
    }

    /**
     * Mode 09 InfoType with ASCII payload. De-framed like VIN; the dump is cut
     * into NUL-separated readable runs.
     */
    suspend fun mode09Text(pid: Int): List<String> {
        val lines = try { raw("09%02X".format(pid), timeoutMs = 5000) } catch (e: ObdTimeout) { return emptyList() }
        val payload = arrayListOf<Int>()
        val head = "49%02X".format(pid)
        if (isCan) {
            val hex = lines.filterNot { it.length <= 3 && !it.contains(':') }
                .joinToString("") { it.substringAfter(':').replace(" ", "") }
            val i = hex.indexOf(head); if (i < 0) return emptyList()
            val p = hex.substring(i + 6)
            hexBytes(if (p.length % 2 == 1) p.dropLast(1) else p)?.let { payload += it.toList() }
        } else {
            for (l in lines) {
                val h = l.replace(" ", "")
                if (h.startsWith(head) && h.length > 6) hexBytes(h.substring(6).let { if (it.length % 2 == 1) it.dropLast(1) else it })?.let { payload += it.toList() }
            }
        }
        // Non-printable bytes become NUL so they split the dump into separate runs.
        val txt = payload.map { if (it in 32..126) it.toChar() else '\u0000' }.joinToString("")
        // Runs shorter than three characters are dropped.
        val out = txt.split('\u0000').map { it.trim() }.filter { it.length >= 3 }
        addLog("mode 09 %02X → %s".format(pid, out.joinToString(" | ").ifEmpty { "nothing" }))
        return out
    }

    /** KWP-2000: read ECU identification, service 1A, option 86 — ten-digit part number. */
    suspend fun kwpPartNumber(): String? {
        if (isCan) return null
        val lines = try { raw("1A86", timeoutMs = 4000) } catch (e: ObdTimeout) { return null }
        val pos = lines.indexOfFirst { it.replace(" ", "").startsWith("5A86") }
        if (pos < 0) {
            addLog("KWP 1A86 → not supported")
            return null
        }
        val hex = lines.drop(pos).joinToString("") { it.replace(" ", "") }
        // Four hex characters skip 5A 86. The next ten characters must all be decimal digits.
        val digits = hex.drop(4).take(10)       // skip 5A 86
        val ok = digits.length == 10 && digits.all { it.isDigit() }
        addLog("KWP 1A86 → " + if (ok) digits else "unreadable")
        return if (ok) digits else null
    }

    /** Clear stored and pending codes (Mode 04). Returns true on positive response. */
    suspend fun clearDtcs(): Boolean {
        val ok = try {
            raw("04", timeoutMs = 5000).any { it.replace(" ", "").startsWith("44") }   // 44 = positive
        } catch (e: ObdTimeout) { false }
        // On CAN only the Mode 04 answer is used. Other buses also try KWP service 14, and either
        // positive answer counts as success.
        if (isCan) return ok
        // Non-CAN: also try KWP service 14 (clear all).
        val kwp = try {
            raw("14FF00", timeoutMs = 6000).any { it.replace(" ", "").startsWith("54") }
        } catch (e: ObdTimeout) { false }
        return ok || kwp
    }

    /** Mode 01 PID 01: MIL, DTC count, and per-monitor readiness flags. */
    suspend fun readiness(assumeDiesel: Boolean = false): Readiness? {
        val d = mode01(0x01) ?: return null
        if (d.size < 4) return null
        val a = d[0]; val b = d[1]; val c = d[2]; val e = d[3]
        // Bit 3 of byte B set means a compression-ignition engine.
        val diesel = (b and 0x08) != 0 || assumeDiesel
        val mons = mutableListOf(
            Monitor("misfire", b and 0x01 != 0, b and 0x10 == 0),
            Monitor("fuel", b and 0x02 != 0, b and 0x20 == 0),
            Monitor("components", b and 0x04 != 0, b and 0x40 == 0)
        )
        val names = if (!diesel)
            listOf("catalyst", "heated_catalyst", "evap", "secondary_air", "ac", "o2", "o2_heater", "egr")
        else
            listOf("nmhc", "nox", "", "boost", "", "exhaust_sensor", "pm_filter", "egr")
        for (i in 0 until 8) if (names[i].isNotEmpty())
            // Byte C holds availability and byte D holds incompleteness, with bit i of each
            // belonging to names[i].
            mons += Monitor(names[i], c and (1 shl i) != 0, e and (1 shl i) == 0)
        // Bit 7 of byte A is the MIL, and the low seven bits are the stored DTC count.
        return Readiness(a and 0x80 != 0, a and 0x7F, diesel, mons)
    }

    /** Mode 02 frame-0 DTC: the code stored with the freeze snapshot. */
    suspend fun freezeDtc(): String? {
        val lines = raw("020200")
        for (l in lines) {
            val h = l.replace(" ", "")
            if (!h.startsWith("4202") || h.length < 10) continue
            // Characters 6 to 10 are the two DTC bytes after 42 02 and the frame number 00.
            val b = hexBytes(h.substring(6, 10)) ?: return null
            if (b[0] == 0 && b[1] == 0) return null
            return decodeDtc(b[0], b[1])
        }
        return null
    }

    /** Mode 02 frame-0 PID value → data bytes. */
    suspend fun freeze(pid: Int): IntArray? {
        val prefix = "42%02X".format(pid)
        val lines = raw("02%02X00".format(pid))
        for (l in lines) {
            val h = l.replace(" ", "")
            if (h.startsWith(prefix) && h.length > 6) return hexBytes(h.substring(6))
        }
        return null
    }

    companion object {
        private val framePrefix = Regex("^([0-9A-Fa-f]):\\s*(.*)$")

        fun parseEcus(lines: List<String>, isCan: Boolean): List<Ecu> {
            val out = LinkedHashMap<String, Ecu>()
            for (l in lines) {
                val h = l.replace(" ", "").uppercase()
                val i = h.indexOf("4100"); if (i < 0) continue
                val addr: String; val src: Int
                when {
                    // The answer starts at index 5 because of 3 ID characters and 2 length
                    // characters. The offset from 0x7E8 gives 0 for 7E8 (engine) and 1 for 7E9
                    // (gearbox).
                    isCan && i == 5 -> {            // 11-bit ID + length byte: 7E8 06 41 00 …
                        addr = h.substring(0, 3)
                        src = addr.toIntOrNull(16)?.minus(0x7E8) ?: continue
                    }
                    // The answer starts at index 10 because of 8 ID characters and 2 length
                    // characters. The responder is the last byte of the ID, for example 10 in
                    // 18DAF110.
                    isCan && i == 10 -> {           // 29-bit ID + length byte: 18DAF1xx 06 41 00 …
                        addr = h.substring(0, 8)
                        src = h.substring(6, 8).toIntOrNull(16) ?: continue
                    }
                    isCan -> continue               // other layouts are skipped
                    // After the three-byte header, for example 48 6B 10, the third byte is the
                    // source address.
                    i >= 6 -> { addr = h.substring(4, 6)   // K-line/PWM header: 48 6B <source> …
                        src = addr.toIntOrNull(16) ?: continue }
                    else -> continue
                }
                val kind = when {
                    isCan && addr.length == 3 -> when (src) { 0 -> "engine"; 1 -> "gearbox"; else -> "other" }
                    src in 0x10..0x17 -> "engine"
                    src in 0x18..0x1F -> "gearbox"
                    src in 0x28..0x2F -> "abs"
                    else -> "other"
                }
                val bits = h.substring(i + 4).take(8)
                // The PID count is the number of set bits in the 32-bit support bitmap after 41
                // 00. When an address answers twice, the answer with the most bits is kept.
                val n = if (bits.length == 8) bits.toLongOrNull(16)?.countOneBits() ?: 0 else 0
                val prev = out[addr]
                if (prev == null || n > prev.pids) out[addr] = Ecu(addr, kind, n)
            }
            return out.values.toList()
        }

        /** decode "43 04 90 1A ..." payload → codes */
        fun parseDtcs(lines: List<String>, respMode: Int, isCan: Boolean): List<String> {
            val prefix = "%02X".format(respMode)
            // Split the answer into messages:
            //  - "N:" where N==0 starts a new message; N>0 extends the current.
            //  - plain hex: a line starting with respMode starts a message;
            //    otherwise extends the current one.
            val messages = arrayListOf<StringBuilder>()
            for (l in lines) {
                val m = framePrefix.find(l)
                if (m != null) {
                    val data = m.groupValues[2].replace(" ", "")
                    if (m.groupValues[1] == "0" || messages.isEmpty())
                        messages += StringBuilder(data)
                    else
                        messages.last().append(data)
                } else {
                    val h = l.replace(" ", "")
                    if (h.length <= 3) continue
                    if (h.startsWith(prefix) || messages.isEmpty())
                        messages += StringBuilder(h)
                    else
                        messages.last().append(h)
                }
            }
            val out = LinkedHashSet<String>()
            for (msg in messages) {
                var data = msg.toString()
                if (!data.startsWith(prefix)) continue
                data = data.substring(2)
                // On CAN the first byte after the mode is the DTC count, not part of a code.
                if (isCan && data.length >= 2) data = data.substring(2) // CAN: skip count byte
                var i = 0
                while (i + 4 <= data.length) {
                    val a = data.substring(i, i + 2).toIntOrNull(16)
                    val b = data.substring(i + 2, i + 4).toIntOrNull(16)
                    // Pairs of 00 00 are padding.
                    if (a == null || b == null || (a == 0 && b == 0)) { i += 4; continue }
                    out += decodeDtc(a, b); i += 4
                }
            }
            return out.toList()
        }

        fun decodeDtc(a: Int, b: Int): String {
            // Bits 7-6 of the first byte pick the letter, bits 5-4 give the first digit, and the
            // low nibble plus the second byte give the last three digits. For example, 0x01 0x33
            // gives "P0133", and 0x90 0x1A gives "B101A".
            val prefix = "PCBU"[(a shr 6) and 0x3]
            val d1 = (a shr 4) and 0x3
            val d2 = a and 0xF
            return "%c%d%X%02X".format(prefix, d1, d2, b)
        }
    }
}
