package com.allelio.app

import android.content.Context
import com.fazecast.jSerialComm.SerialPort
import kotlin.concurrent.thread

/**
 * Lists the serial ports known to jSerialComm on a background thread and
 * calls onFound once per port.
 */
class DeviceFinder(ctx: Context, private val onFound: (FoundDevice)->Unit) {

    /**
     * There is no radio to check, so both always report true.
     */
    fun present() = true
    fun enabled() = true

    fun start() {
        thread(isDaemon = true, name = "ports") {
            // A failing port enumeration is treated as "no ports".
            val ports = try { SerialPort.getCommPorts().toList() } catch (_: Throwable) { emptyList() }
            ports.forEach {
                // Each port is reported once, with its system name as the address.
                onFound(FoundDevice(portLabel(it), it.systemPortName, DevKind.BT, true, portRank(it)))
            }
        }
    }

    fun stop() {}
}
