/*
 * Desktop side of the platform hooks: serial ports are given a readable label and a numeric rank,
 * a discovered device becomes an OBD transport chosen by its kind, and alerts and system info come
 * from AWT and Java system properties.
 */
package com.allelio.app

import android.content.Context

import com.fazecast.jSerialComm.SerialPort
import com.allelio.app.obd.DemoTransport
import com.allelio.app.obd.ObdTransport

import java.awt.Toolkit
import java.io.IOException

import kotlin.concurrent.thread

/**
 * Bluetooth wins first; otherwise a description is used unless it merely repeats the system name,
 * e.g. "USB Serial" on COM3 gives "USB Serial (COM3)".
 */
fun portLabel(p: SerialPort): String {
    val desc = p.portDescription.orEmpty().trim()
    val descriptive = p.descriptivePortName.orEmpty().trim()
    val name = p.systemPortName
    return when {
        descriptive.contains("Bluetooth", ignoreCase = true) || desc.contains("Bluetooth", ignoreCase = true) ->
            "Bluetooth ($name)"
        desc.isNotEmpty() && !desc.equals(name, ignoreCase = true) -> "$desc ($name)"
        descriptive.isNotEmpty() -> descriptive
        else -> name
    }
}

internal fun portRank(p: SerialPort): Int {
    val desc = (p.portDescription.orEmpty() + " " + p.descriptivePortName.orEmpty()).uppercase()
    return when {
        // Adapter keywords are checked before Bluetooth, so text mentioning both ranks -40.
        listOf("ELM", "OBD", "CH340", "CH341", "FTDI", "FT232", "PL2303", "CP210", "USB")
            .any { desc.contains(it) } -> -40
        desc.contains("BLUETOOTH") -> -60
        else -> -90
    }
}

fun openTransport(ctx: Context, dev: FoundDevice): ObdTransport = when (dev.kind) {
    DevKind.BT -> SerialTransport(dev.address)
    DevKind.WIFI -> {
        val host = dev.address.substringBefore(':')
        // With no colon, substringAfter returns the whole address, so a non-numeric result falls
        // back to port 35000.
        val port = dev.address.substringAfter(':').toIntOrNull() ?: 35000
        TcpTransport(host, port)
    }
    DevKind.DEMO -> DemoTransport()
    DevKind.BLE -> throw IOException("Bluetooth LE adapters are not supported on Windows yet")
}

fun platformBeep(ctx: Context) {
    // A few system beeps in a background thread so we never block the caller.
    thread(isDaemon = true) {
        repeat(3) {
            // Beep failures are swallowed so the remaining repeats still run.
            try { Toolkit.getDefaultToolkit().beep() } catch (e: Exception) {}
            Thread.sleep(350)
        }
    }
}

fun platformInfo(): String =
    "${System.getProperty("os.name", "Windows")} ${System.getProperty("os.version", "")} · " +
    "Java ${System.getProperty("java.version", "")}"
