package com.allelio.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ObdViewModel(app: Application) : AndroidViewModel(app) {

    var recRows by mutableStateOf(0); private set
    // PIDs needed by the current screen
    var screenPids: Set<Int> = emptySet()

    val devices = mutableStateListOf<FoundDevice>()
    var scanning by mutableStateOf(false); private set
    private var scanJob: Job? = null

    private val finder: DeviceFinder =
        DeviceFinder(app, viewModelScope, { addDevice(it) }) { scanning = it }

    private fun addDevice(d: FoundDevice) {
        viewModelScope.launch {
            // merge with an already listed device, then keep the list sorted
            val i = devices.indexOfFirst { it.address == d.address }
            if (i >= 0) {
                val old = devices[i]
                devices[i] = old.copy(bonded = old.bonded || d.bonded,
                    rssi = if (d.rssi != 0) d.rssi else old.rssi)
            } else {
                devices.add(d)
            }
            // Bonded devices first, then strongest signal (-40 before -80), then name descending.
            val ranked = devices.sortedWith(
                compareByDescending<FoundDevice> { it.bonded }
                    .thenByDescending { it.rssi }
                    .thenByDescending { it.name }
            )
            // Refills the same list so observers keep their reference.
            devices.clear(); devices.addAll(ranked)
        }
    }

    fun bluetoothEnabled(): Boolean = finder.enabled()
    fun hasBluetooth(): Boolean = finder.present()

    /** Scan nearby devices for a limited time. */
    fun startScan() {
        if (!finder.enabled()) return
        // Cancels the previous timer so it cannot stop this new scan early.
        stopScan()
        devices.clear()
        finder.start()
        scanning = true
        scanJob = viewModelScope.launch {
            delay(14_000)          // stop after 14 s
            stopScan()
        }
    }

    /** Stop the ongoing scan. */
    fun stopScan() {
        scanJob?.cancel()
        scanJob = null
        finder.stop()
        scanning = false
    }

    /** Connect to simulator (try without real hardware). */
    fun connectDemo() =
        connect(FoundDevice(str(34), "demo", DevKind.DEMO))

    /** Wi-Fi connection using host/port from settings. */
    fun connectWifi() = with(settings) {
        connect(FoundDevice("Wi-Fi OBD", "$wifiHost:$wifiPort", DevKind.WIFI))
    }

    /** Did we remember the last connection? */
    val canQuickConnect: Boolean
        get() = settings.lastAddress.isNotEmpty() &&
            runCatching { DevKind.valueOf(settings.lastKind) }.isSuccess

    /** Reconnect to the last seen device without re-scanning. */
    fun quickConnect() {
        val s = settings
        // valueOf throws on an unknown stored kind; that case returns without connecting.
        val kind = runCatching { DevKind.valueOf(s.lastKind) }.getOrNull() ?: return
        connect(FoundDevice(s.lastName, s.lastAddress, kind))
    }

    private var autoTried = false
    /** Connect to the last used device only once (if the option is on and BT is usable). */
    fun autoConnect(canBluetooth: Boolean) {
        if (autoTried) return
        // Set before the checks, so a failed condition still uses up the single attempt.
        autoTried = true
        val s = settings
        if (!s.autoConnect || s.lastAddress.isEmpty() || conn != ConnState.IDLE) return
        val kind = runCatching { DevKind.valueOf(s.lastKind) }.getOrNull() ?: return
        // Wi-Fi and demo connections skip the Bluetooth checks.
        val needsBt = kind == DevKind.BT || kind == DevKind.BLE
        if (needsBt && (!canBluetooth || !bluetoothEnabled())) return
        connect(FoundDevice(s.lastName, s.lastAddress, kind))
    }

}
