package connect

import com.allelio.app.DevKind
import com.allelio.app.FoundDevice
import com.allelio.app.LikelyObdFirst
import com.allelio.app.ThenBondedDesc
import com.allelio.app.ThenRssiDesc
import com.allelio.app.portLabel
import com.allelio.app.portRank
import com.fazecast.jSerialComm.SerialPort
import org.junit.Test
import kotlin.test.assertEquals

/** The port list's labels and order: likely OBD adapters first, then bonded, then rank (portRank as the signal). */
class PortOrderTest {
    /** A port as jSerialComm reports it on Windows (its fields are set directly: no such hardware here). */
    private fun port(name: String, desc: String, friendly: String): SerialPort =
        SerialPort::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance().also { p ->
        mapOf("comPort" to name, "portDescription" to desc, "friendlyName" to friendly).forEach { (f, v) ->
            SerialPort::class.java.getDeclaredField(f).apply { isAccessible = true }.set(p, v)
        }
    }

    /** What DeviceFinder reports for a port. */
    private fun found(p: SerialPort) = FoundDevice(portLabel(p), p.systemPortName, DevKind.BT, true, portRank(p))

    @Test fun `labels and ranks follow the port descriptions`() {
        val bt = port("COM5", "Standard Serial over Bluetooth link", "Standard Serial over Bluetooth link (COM5)")
        val ch340 = port("COM3", "USB-SERIAL CH340", "USB-SERIAL CH340 (COM3)")
        val plain = port("COM1", "COM1", "Communications Port (COM1)")
        val elm = port("COM7", "ELM327 Bluetooth", "ELM327 Bluetooth (COM7)")
        assertEquals(listOf("Bluetooth (COM5)", "USB-SERIAL CH340 (COM3)", "Communications Port (COM1)", "Bluetooth (COM7)"),
            listOf(bt, ch340, plain, elm).map { portLabel(it) })
        // Adapter chips and keywords outrank Bluetooth, which outranks any other port.
        assertEquals(listOf(-60, -40, -90, -40), listOf(bt, ch340, plain, elm).map { portRank(it) })
    }

    @Test fun `likely OBD adapters come first, then bonded, then the stronger rank`() {
        val order = ThenRssiDesc(ThenBondedDesc(LikelyObdFirst()))
        val ports = listOf(
            found(port("COM1", "COM1", "Communications Port (COM1)")),
            found(port("COM5", "Standard Serial over Bluetooth link", "x")),
            found(port("COM3", "USB-SERIAL CH340", "USB-SERIAL CH340 (COM3)")),
            found(port("COM8", "OBDII adapter", "OBDII adapter (COM8)")),
        ) + FoundDevice("vLinker FS", "COM9", DevKind.BT, bonded = false, rssi = -40) +
            FoundDevice("HC-05", "COM4", DevKind.BT, bonded = false, rssi = -40)
        assertEquals(listOf("COM8", "COM9", "COM3", "COM5", "COM1", "COM4"), ports.sortedWith(order).map { it.address })
    }
}
