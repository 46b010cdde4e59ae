package com.allelio.app

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.allelio.app.obd.ObdTransport
import com.allelio.app.obd.Pids
import com.allelio.app.obd.VinInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ObdViewModel(application: Application) : AndroidViewModel(application) {

    private val live: SnapshotStateMap<Int, PidValue> = mutableStateMapOf()
    private val dashPids = mutableListOf<Int>()
    private var transport: ObdTransport? = null
    private var connJob: Job? = null

    /* CSV recording */
    private var recCols = emptyList<Int>()
    private val recText = StringBuilder()

    /* ---------- services & recording & files ---------- */

    fun serviceDone(s: ServiceItem, car: Car) = putService(s.copy(lastKm = odometer(car) ?: -1, lastDate = System.currentTimeMillis()))
    fun serviceInterval(s: ServiceItem, km: Int, months: Int) = putService(s.copy(intervalKm = km, intervalMonths = months))

    fun toggleRecording() = if (recording) stopRecording() else startRecording()
    private fun startRecording() {
        if (conn != ConnState.CONNECTED) return
        // RPM and speed come first, distinct() keeps the first occurrence of each PID, and
        // unsupported PIDs are dropped.
        recCols = (listOf(0x0C, 0x0D) + settings.favorites + dashPids).distinct()
            .filter { it in supported }
        // The buffer is cleared first so nothing from an earlier recording leaks into this file.
        recText.setLength(0); recText.append('\ufeff').append("time") // UTF-8 BOM
        // Commas inside PID names become spaces so the header keeps one column per PID.
        for (c in recCols) { recText.append(','); recText.append(ctx.getString(Pids.get(c)!!.name).replace(',', ' ')) }
        recText.append(',').append(ctx.getString(R.string.battery)).append(" (V)\n")
        recRows = 0; recording = true
    }
    private fun recordRow(now: Long) {
        recText.append(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(now)))
        // A PID with no live value still gets its comma, leaving an empty cell so columns stay
        // aligned. Locale.US always writes a decimal point, e.g. 12.5 becomes "12.50", which keeps
        // the comma free as the separator.
        for (c in recCols) { recText.append(','); live[c]?.let { recText.append(String.format(Locale.US, "%.2f", it.value)) } }
        recText.append(',').append(voltage?.let { String.format(Locale.US, "%.1f", it) } ?: "").append('\n')
        // Once 200,000 rows are exceeded the recording stops and is saved.
        if (++recRows > 200_000) stopRecording()
    }
    private fun stopRecording() {
        recording = false
        // The text is copied and the buffer freed before the background save starts.
        val text = recText.toString(); recText.setLength(0)
        // A recording with no rows writes no file and shows no message.
        if (recRows == 0) return
        val name = "AlleLio_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".csv"
        viewModelScope.launch {
            val uri = withContext(Dispatchers.IO) { app.saveCsv(name, text) }
            if (uri != null) addFile(SavedFile(name, uri.toString(), System.currentTimeMillis(), "text/csv"))
            say(if (uri != null) str(R.string.saved_downloads, name) else str(R.string.save_failed))
        }
    }

    /**
     * Only the newest 200 file entries are kept.
     */
    fun addFile(f: SavedFile) { viewModelScope.launch { update { it.copy(files = (it.files + f).takeLast(200)) } } }
    fun removeFile(f: SavedFile) = update { (it.files - f).toList().let { fs -> it.copy(files = fs) } }

    override fun onCleared() { stopScan(); connJob?.cancel(); transport?.close(); super.onCleared() }

    /* ---------- state updates ---------- */

    private fun withSettings(f: (Settings) -> Settings, d: AppData): AppData = d.copy(settings = f(d.settings))

    private fun onDeviceFound(dev: FoundDevice) { addDevice(dev) }

    // Picks the active car: the demo car, a car matched or created by VIN, or any real car as fallback
    private fun bindCarData(demo: Boolean, vin: String, d: AppData): AppData {
        var cars = d.cars
        var active = d.settings.activeCarId
        if (demo) {
            val demoCar = cars.firstOrNull { it.id == "demo" }
                ?: Car("demo", str(R.string.demo_car), vin).also { cars = cars + it }
            active = demoCar.id
        } else if (vin.isNotEmpty()) {
            val vinName = VinInfo.name(vin)
            val byVin = cars.firstOrNull { it.vin == vin }
            active = if (byVin != null) {
                byVin.id
            } else if (cars.firstOrNull { it.id == active && it.vin.isEmpty() && it.id != "demo" } != null) {
                // the active car has no VIN yet, so it takes this one
                cars = cars.map { if (it.id == active) it.copy(vin = vin) else it }
                active
            } else {
                val c = Car(
                    UUID.randomUUID().toString(),
                    vinName ?: str(R.string.car_n, cars.count { it.id != "demo" } + 1),
                    vin
                )
                cars = cars + c
                c.id
            }
            if (vinName != null) {
                // A name decoded from the VIN replaces only a default name and never one the user
                // chose.
                cars = cars.map { c -> if (c.id == active && isDefaultName(c.name)) c.copy(name = vinName) else c }
            }
        } else if (cars.none { it.id == active && it.id != "demo" }) {
            val c = cars.firstOrNull { it.id != "demo" }
                ?: Car(UUID.randomUUID().toString(), str(R.string.my_car)).also { cars = cars + it }
            active = c.id
        }
        return d.copy(settings = d.settings.copy(activeCarId = active), cars = cars)
    }

    private fun renameCarData(id: String, name: String, d: AppData): AppData =
        d.copy(cars = d.cars.map { if (it.id == id) it.copy(name = name.trim().ifEmpty { it.name }) else it })

    private fun selectCarSettings(id: String, s: Settings): Settings = s.copy(activeCarId = id)
}
