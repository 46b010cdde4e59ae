package com.allelio.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.allelio.app.obd.Ecu
import com.allelio.app.obd.Elm327
import com.allelio.app.obd.ObdTimeout
import com.allelio.app.obd.ReadStep
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ObdViewModel(application: Application) : AndroidViewModel(application) {
    // The chip of the open session; all exchanges with it go through elmLock.
    private var elm: Elm327? = null
    private val elmLock = Mutex()
    private var connJob: Job? = null
    private var battJob: Job? = null

    var initStep by mutableStateOf("")
        private set
    var stage by mutableStateOf("")
        private set
    var ecus by mutableStateOf<List<Ecu>>(emptyList())
        private set

    /** Each read step of the session, one entry per key; a newer step replaces the older one. */
    var readSteps by mutableStateOf<List<ReadStep>>(emptyList())
        private set

    /**
     * Drops any older step with the same key and appends the new one, so each key appears once and
     * the most recently updated step is always last.
     */
    private fun step(st: ReadStep) { readSteps = readSteps.filter { it.key != st.key } + st }

    /** Lists the responding ECUs. A timeout counts as none found; falls back to a single
     *  placeholder ECU. */
    private suspend fun scanEcus(e: Elm327) {
        // Only a timeout is treated as an empty result; any other failure reaches the caller.
        val found = try { e.findEcus() } catch (timeout: ObdTimeout) { emptyList() }
        // Guarantees ecus is never empty after a scan.
        ecus = found.ifEmpty { listOf(Ecu("", "other", 0)) }
    }

    /** Re-reads the codes and rescans the ECUs on the open chip. Without a chip it
     *  quick-connects when that is possible. dtcBusy keeps it from running twice. */
    fun rescanEcus() {
        val e = elm
        if (e == null) {
            // Skipped while a connection is already connecting or initialising, so repeated taps
            // cannot start a second one.
            if (canQuickConnect && conn != ConnState.CONNECTING && conn != ConnState.INIT) quickConnect()
            return
        }
        if (dtcBusy) return
        viewModelScope.launch {
            dtcBusy = true
            // Codes are read before the ECU scan; if reading codes throws, the scan is skipped and
            // message 50 is shown. The finally block clears dtcBusy even on failure, so a later
            // rescan can still run.
            try { readCodes(e); elmLock.withLock { scanEcus(e) } } catch (ex: Exception) {
                say(str(50))
            } finally { dtcBusy = false }
        }
    }

    // The last opened chip, whose transcript goes into connectionLog(); connNote is the
    // last error note.
    private var lastElm: Elm327? = null
    private var connNote = ""

    /** A transcript of the last session: app and adapter info plus the chip's exchange log.
     *  Empty fields are omitted. */
    fun connectionLog(): String = buildString {
        appendLine("AlleLio ${BuildInfo.version(ctx)} · ${platformInfo()}")
        connDevice?.let { appendLine("Adapter: ${it.name} (${it.kind})") }
        if (elmVersion.isNotEmpty()) appendLine("Chip: $elmVersion")
        if (protocolName.isNotEmpty()) appendLine("Protocol: $protocolName")
        if (vin.isNotEmpty()) appendLine("VIN: $vin")
        appendLine("State: $conn")
        if (connNote.isNotEmpty()) appendLine("Error: $connNote")
        appendLine("----")
        // Without any opened chip, the transcript ends at the separator line.
        append(lastElm?.logText().orEmpty())
    }

    /** True when there is a chip log or an error note. */
    val hasLog: Boolean
        get() = lastElm != null || connNote.isNotEmpty()

    /** Cancels the battery and connect jobs and returns to idle. */
    fun disconnect() {
        battJob?.cancel()
        connJob?.cancel(); connJob = null
        conn = ConnState.IDLE; connDevice = null
    }

    /** Clears a failed connection back to idle. */
    fun dismissError() {
        // Only a failed state is cleared; other states are left unchanged.
        if (conn == ConnState.FAILED) conn = ConnState.IDLE
    }

    // ── Per-vehicle bindings ──

    private fun bindCar(vin: String) {
        // isDemo is read once here, so the update uses its value at call time.
        val demo = isDemo
        update { bindCar(demo, this, vin, it) }
    }

    /** True while the name is still one of the app-chosen default names rather than one
     *  the user set. */
    private fun isDefaultName(name: String): Boolean =
        name == str(32) ||
            (1..99).any { name == str(33, it) }

    // ── Per-vehicle UI ──

    /** The currently active car, or null if none matches the active id. */
    val activeCar: Car?
        get() = data.cars.firstOrNull { it.id == data.settings.activeCarId }

    fun renameCar(id: String, name: String) = update { renameCar(id, name, it) }

    /** Switches the active car. */
    fun selectCar(id: String) = updateSettings { selectCar(id, it) }

    fun addCar(name: String) {
        // The name is trimmed, and a blank name such as "  " falls back to the default name.
        val car = Car(id = UUID.randomUUID().toString(), name = name.trim().ifEmpty { str(32) })
        update { addCar(car, it) }
    }

    /** Removes a car. */
    fun deleteCar(id: String) = update { deleteCar(id, it) }

}
