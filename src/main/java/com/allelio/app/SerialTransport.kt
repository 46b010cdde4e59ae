package com.allelio.app

import com.fazecast.jSerialComm.SerialPort
import com.allelio.app.obd.StreamTransport

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A physical ELM327 on a serial port. The port is opened at 38400 baud; if
 *  the adapter does not answer there, other common rates are tried. */
class SerialTransport(private val portName: String) : StreamTransport() {
    private var port: SerialPort? = null

    override suspend fun open() {
        withContext(Dispatchers.IO) {
            val p = SerialPort.getCommPort(portName).apply {
                // 38400 is probed first and stays set if no other rate answers.
                setComPortParameters(38400, 8, 1, SerialPort.NO_PARITY)
                setFlowControl(SerialPort.FLOW_CONTROL_DISABLED)
                // Reads return after at most 1000 ms with whatever arrived; writes block up to
                // 2000 ms.
                setComPortTimeouts(
                    SerialPort.TIMEOUT_READ_SEMI_BLOCKING or SerialPort.TIMEOUT_WRITE_BLOCKING, 1000, 2000,
                )
            }
            if (!p.openPort(300)) throw IOException("$portName is busy or not available")
            // Failure to raise DTR or RTS is ignored; the probe decides whether the adapter
            // responds.
            try { p.setDTR(); p.setRTS() } catch (_: Exception) {}
            port = p
            // Streams are attached before probing, so the transport is usable even at the fallback
            // rate.
            input = p.inputStream
            output = p.outputStream
            if (portName.isNotEmpty() && !answers(p)) {
                // Try other common rates; fall back to 38400 if none answers
                val candidates = listOf(
                    115200, 9600, 230400, 500000, 57600, 19200,
                )
                var done = false
                for (baud in candidates) {
                    p.setBaudRate(baud)
                    if (answers(p)) { done = true; break }
                }
                // The loop leaves the last candidate set, so 38400 is restored explicitly.
                if (!done) p.setBaudRate(38400)
            }
        }
    }

    /** True if the adapter answers ATI with an ELM identification or a '>'
     *  prompt within 1.5 s at the current baud. */
    private fun answers(p: SerialPort): Boolean {
        val output = p.outputStream
        val input = p.inputStream
        return try {
            // Drains stale bytes so earlier output is not mistaken for an answer.
            while (p.bytesAvailable() > 0) input.read()
            // The leading carriage return ends any partial command already in the adapter's
            // buffer.
            output.write("\rATI\r".toByteArray(Charsets.US_ASCII))
            output.flush()
            val seen = StringBuilder()
            val deadline = System.currentTimeMillis() + 1500
            while (System.currentTimeMillis() < deadline) {
                if (p.bytesAvailable() <= 0) { Thread.sleep(10); continue }
                val b = input.read()
                if (b >= 0) seen.append(b.toChar())
                // Stops at the prompt instead of waiting out the full 1.5 s.
                if (seen.contains('>')) break
            }
            // An ELM identification or a prompt counts as an answer
            seen.contains("ELM", ignoreCase = true) || seen.contains('>')
        } catch (_: Exception) { false }
    }

    override fun close() {
        // Safe to call repeatedly; close errors are swallowed and port is always cleared.
        try { port?.closePort() } catch (_: Exception) {}
        port = null
    }
}
