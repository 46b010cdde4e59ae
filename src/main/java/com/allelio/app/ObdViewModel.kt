package com.allelio.app

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.allelio.app.obd.AccelTimer
import com.allelio.app.obd.BatteryCheck
import com.allelio.app.obd.CarFacts
import com.allelio.app.obd.CarIdent
import com.allelio.app.obd.Diagnosis
import com.allelio.app.obd.DtcDb
import com.allelio.app.obd.DtcInfo
import com.allelio.app.obd.DtcOnline
import com.allelio.app.obd.Ecu
import com.allelio.app.obd.EcuNotResponding
import com.allelio.app.obd.Elm327
import com.allelio.app.obd.Finding
import com.allelio.app.obd.ObdTimeout
import com.allelio.app.obd.ObdTransport
import com.allelio.app.obd.OnlineDtc
import com.allelio.app.obd.Pid
import com.allelio.app.obd.Pids
import com.allelio.app.obd.ReadStep
import com.allelio.app.obd.Readiness
import com.allelio.app.obd.TestResult
import com.allelio.app.obd.VinInfo
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ObdViewModel(app: Application) : AndroidViewModel(app) {

    private val ctx: Context get() = getApplication<Application>()

    /**
     * The stored state is loaded synchronously while the ViewModel is constructed. Property
     * initializers run in textual order, so this load runs before the init block below.
     */
    var data by mutableStateOf(Storage.load(app))
        private set
    /** Changes apply at once and are saved to disk after a 400 ms delay
     *  (debounce). The write runs on the IO dispatcher. */
    fun update(f: (AppData) -> AppData) {
        // The new state is visible to Compose at once. Only the disk write is deferred.
        data = f(data)
        // Cancelling the pending write restarts the 400 ms window. For example, with three updates
        // 100 ms apart, only the last job survives and writes once, about 400 ms after the final
        // update.
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(400)
            // The snapshot is taken after the delay, so the write carries the latest state rather
            // than the state from when this job was launched.
            val snap = data
            // The write runs on the IO dispatcher. Cancelling this job once it has reached this
            // point does not stop a write that is already in progress.
            withContext(Dispatchers.IO) { saveSnapshot(ctx, snap) }
        }
    }
    private var saveJob: Job? = null

    init {
        // These run after the stored state has loaded. Each receives the Application, so they do
        // not hold a reference to an Activity.
        DtcDb.init(app)
        DtcOnline.init(app)
        CarFacts.init(app)
    }

    /** One-off messages to show to the user. */
    val events = kotlinx.coroutines.flow.MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * Settings changes go through update, so they follow the same immediate-apply and
     * debounced-save rule.
     */
    fun updateSettings(f: (Settings) -> Settings) = update { withSettings(f, it) }

    val settings: Settings get() = data.settings

    // ── connection ──
    var conn by mutableStateOf(ConnState.IDLE); private set
    var connError by mutableStateOf(""); private set
    var connDevice by mutableStateOf<FoundDevice?>(null); private set
    /**
     * This is false whenever no device is connected, because a null device never matches DEMO.
     */
    val isDemo get() = connDevice?.kind == DevKind.DEMO
    /** Sends a message to the user. */
    private fun say(text: String) { events.tryEmit(text) }
    /** A string resource with its arguments filled in. */
    private fun str(id: Int, vararg args: Any) = ctx.getString(id, *args)

    // ── telemetry ──
    val live = mutableStateMapOf<Int, PidValue>()
    var voltage by mutableStateOf<Double?>(null); private set
    var supported by mutableStateOf<Set<Int>>(emptySet()); private set
    var vin by mutableStateOf(""); private set
    var protocolName by mutableStateOf(""); private set
    var elmVersion by mutableStateOf(""); private set
    var requestsPerSec by mutableStateOf(0); private set

    // ── trouble codes ──
    var stored by mutableStateOf<List<DtcInfo>>(emptyList()); private set
    var pending by mutableStateOf<List<DtcInfo>>(emptyList()); private set
    var permanent by mutableStateOf<List<DtcInfo>>(emptyList()); private set
    var archived by mutableStateOf<List<DtcInfo>>(emptyList()); private set
    var readiness by mutableStateOf<Readiness?>(null); private set
    var freezeDtc by mutableStateOf<String?>(null); private set
    var dtcBusy by mutableStateOf(false); private set
    var lastScan by mutableStateOf(0L); private set

    // ── online code descriptions ──
    /** Online code descriptions: code → description (in the app language); no entry = local text. */
    var online by mutableStateOf<Map<String, OnlineDtc>>(emptyMap()); private set
    var onlineBusy by mutableStateOf(false); private set
    private var onlineJob: Job? = null

    // ── trips ──
    var tripStart by mutableStateOf(0L); private set
    var tripKm by mutableStateOf(0.0); private set
    var tripLiters by mutableStateOf(0.0); private set
    var tripMaxKmh by mutableStateOf(0.0); private set
    var tripDriveSec by mutableStateOf(0.0); private set
    var recording by mutableStateOf(false); private set
    var recRows by mutableStateOf(0); private set
    private var recCols = listOf<Int>()
    private val recText = StringBuilder()

    /** The PIDs the open telemetry screen needs. */
    var screenPids: Set<Int> = emptySet()
    private val dashPids = listOf(0x05, 0x04, 0x10, 0x5E, 0x2F)
    private var transport: ObdTransport? = null
    private var elm: Elm327? = null
    /** Lock for exchanges with the adapter. */
    private val elmLock = Mutex()
    private var connJob: Job? = null
    val devices = mutableStateListOf<FoundDevice>()
    var scanning by mutableStateOf(false); private set
    private var scanJob: Job? = null
    /**
     * Found devices are merged by address (see addDevice) on the view-model scope.
     */
    private val finder = DeviceFinder(app) { dev -> onDeviceFound(dev) }
    /** Auto-connect has already been tried. */
    private var autoTried = false

    // ── initialisation diagnostics ──
    /** Current initialisation step. */
    var initStep by mutableStateOf(""); private set
    /** Connection stage. */
    var stage by mutableStateOf(""); private set
    /** Control units found on the car's network. */
    var ecus by mutableStateOf<List<Ecu>>(emptyList()); private set
    /** Read steps, one per key. */
    var readSteps by mutableStateOf<List<ReadStep>>(emptyList()); private set
    /** The last adapter. */
    private var lastElm: Elm327? = null
    /** Error note of the last connection (exception class and message). */
    private var connNote = ""

    private val misses = mutableMapOf<Int, Int>()
    private var lastTripSave = 0L

    var identBusy by mutableStateOf(false); private set

    // ── on-board tests ──
    var tests by mutableStateOf<List<TestResult>?>(null); private set
    var testsBusy by mutableStateOf(false); private set

    // ── battery analysis ──
    enum class BattPhase { IDLE, CRANK, RUNNING, DONE }
    var battPhase by mutableStateOf(BattPhase.IDLE); private set
    var battVerdict by mutableStateOf<BatteryCheck.Verdict?>(null); private set
    /** Live voltage during the battery test (the phase is kept separately, in battPhase). */
    var battNow by mutableStateOf<Double?>(null); private set
    private var battJob: Job? = null

    // ── acceleration timing ──
    private val accel = AccelTimer()
    var accelOn = false
        set(v) {
            field = v
            // The timer restarts only when switched on.
            if (v) accel.reset()
            accelState = accel.state
        }
    /**
     * The timer state starts at WAIT_STOP before any measurement has begun.
     */
    var accelState by mutableStateOf(AccelTimer.State.WAIT_STOP); private set
    var accelElapsed by mutableStateOf(0.0); private set

    // ── alarm message ──
    var alarm by mutableStateOf<Alarm?>(null); private set
    private val alarmQuiet = mutableMapOf<String, Long>()
    /** Time since which the voltage has stayed below normal without a break (0 = normal). */
    private var lowChargeSince = 0L
    private var lastCodeCheck = 0L

    /** The online description for this code, or null when it shouldn't override the local text. */
    fun onlineFor(d: DtcInfo): OnlineDtc? {
        val o = online[d.code] ?: return null
        // A brand-specific local entry keeps its own text unless the online match has a scope.
        return if (d.brand.isEmpty() || o.scope.isNotEmpty()) o else null
    }
    /** Best title for a code = the online summary when available, else the local. */
    fun titleFor(d: DtcInfo): String {
        val o = onlineFor(d) ?: return d.title
        return when {
            // A known local title wins unless the online entry has a scope and the local
            // entry isn't brand-specific.
            d.known && (o.scope.isEmpty() || d.brand.isNotEmpty()) -> d.title
            // An empty online title falls back to the local one.
            !o.title.isEmpty() -> o.title
            else -> d.title
        }
    }
    private fun loadOnline() {
        // Codes are de-duplicated so a code that appears in several lists is requested once.
        val codes = (stored + pending + permanent + archived).map { it.code }.distinct()
        // With no codes, no request is made.
        if (codes.isEmpty()) return
        val brand = DtcDb.brandOf(vin.ifEmpty { activeCar?.vin ?: "" })
        // "iw" is the older ISO code for Hebrew, and it is normalised to "he" before the lookup.
        val lang = Lang.code.let { if (it == "iw") "he" else it }
        // Cached entries are available instantly (keeps the screen stable when you reopen the app)
        val cached = codes.mapNotNull { c -> DtcOnline.cached(c, brand, lang)?.takeIf { it.scope != "-" }?.let { c to it } }.toMap()
        online = cached
        // Cancelling the previous fetch keeps an older, slower request from overwriting the
        // results for the current codes.
        onlineJob?.cancel()
        onlineJob = viewModelScope.launch {
            onlineBusy = true
            try {
                val res = withContext(Dispatchers.IO) { DtcOnline.fetch(codes, brand, lang) }
                online = res
                // Some entries aren't in the app language yet: fetch again after a pause.
                if (res.values.any { it.lang != lang }) {
                    // There is only one retry. Its result replaces the map even if some entries
                    // are still in another language.
                    delay(20_000)
                    online = withContext(Dispatchers.IO) { DtcOnline.fetch(codes, brand, lang) }
                }
            } finally { onlineBusy = false }
        }
    }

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
            // Likely OBD adapters first, then bonded devices, then strongest signal (rank), then name descending.
            val ranked = devices.sortedWith(
                ThenRssiDesc(ThenBondedDesc(LikelyObdFirst()))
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
        connect(FoundDevice(str(R.string.demo_car), "demo", DevKind.DEMO))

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

    /** Start/restart the connection — cancels the previous session. */
    fun connect(dev: FoundDevice) {
        stopScan()                 // no active scanning while connecting
        // The cancelled session's finally block closes its own transport, captured in its local t.
        connJob?.cancel()
        connJob = viewModelScope.launch {
            conn = ConnState.CONNECTING; connError = ""; connDevice = dev
            live.clear(); voltage = null; vin = ""
            val t = openTransport(ctx, dev)
            transport = t
            // Cleared per session so it never points at the previous session's adapter.
            lastElm = null
            connNote = ""
            initStep = ""; stage = ""; ecus = emptyList(); readSteps = emptyList()
            try {
                t.open()
                conn = ConnState.INIT
                val e = Elm327(t).also { elm = it; lastElm = it }
                // A demo device always uses protocol "0" and ignores the saved protocol setting.
                val proto = if (dev.kind == DevKind.DEMO) "0" else settings.protocol
                e.init(proto) { initStep = it }
                elmVersion = e.version; protocolName = e.protocolName

                stage = str(R.string.stg_sensors)
                supported = e.supportedPids()
                step(ReadStep("live", if (supported.isEmpty()) -1 else 1, supported.size))

                stage = str(R.string.stg_vin)
                vin = e.vin() ?: ""
                step(ReadStep("vin", if (vin.isEmpty()) -1 else 1, 0, 0, vin))
                // Demo devices are never saved as the last used device.
                if (dev.kind != DevKind.DEMO) updateSettings {
                    it.copy(lastKind = dev.kind.name, lastAddress = dev.address, lastName = dev.name)
                }
                // VIN — bind the car
                bindCar(vin)

                stage = str(R.string.stg_codes)
                readCodes(e)

                stage = str(R.string.stg_ident)
                try { readIdent(e) }
                catch (ce: CancellationException) { throw ce }
                catch (ex: Exception) {
                    // Identification is optional; go on without it.
                }

                // Module scan; if it fails, fall back to a single "other" entry.
                stage = str(R.string.stg_ecus)
                try { scanEcus(e) }
                catch (ce: CancellationException) { throw ce }
                catch (ex: Exception) {
                    // Fallback entry with an empty address, so the module list is never left empty
                    // after a failed scan.
                    ecus = listOf(Ecu("", "other", 0))
                }

                stage = ""
                // Set before polling, so an exception thrown from pollLoop is reported as a
                // disconnection rather than a failed connection.
                conn = ConnState.CONNECTED     // adapter online
                startTrip()
                pollLoop(e)
            } catch (ce: CancellationException) {
                // Rethrown so a cancelled session is not reported as a failure; the finally block
                // still runs and closes this session's transport.
                throw ce
            } catch (e: EcuNotResponding) {
                // The adapter answered, but no ECU responds.
                conn = ConnState.FAILED
                connError = str(R.string.err_ecu)
            } catch (e: Exception) {
                // Keep the exception class and message for diagnostics.
                connNote = "${e.javaClass.simpleName}: ${e.message}"
                // Read before conn is overwritten with FAILED; afterwards this check would always
                // be false.
                val wasConnected = conn == ConnState.CONNECTED
                conn = ConnState.FAILED
                // Connected before and dropped later — an interruption;
                // otherwise — a failed connection.
                connError = if (wasConnected) str(R.string.err_lost)
                            else str(R.string.err_connect)
                // Append the message to a failed connection, except for timeouts.
                if (!wasConnected && e.message != null && e !is ObdTimeout) {
                    connError += "\n(${e.message})"
                }
            } finally {
                // If a session ends in the middle of recording — stop it.
                if (recording) stopRecording()
                // Runs on every exit: normal end, failure or cancellation.
                finishTrip()
                elm = null
                // lastElm is intentionally not cleared.
                t.close(); transport = null
            }
        }
    }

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
            // err_read is shown. The finally block clears dtcBusy even on failure, so a later
            // rescan can still run.
            try { readCodes(e); elmLock.withLock { scanEcus(e) } } catch (ex: Exception) {
                say(str(R.string.err_read))
            } finally { dtcBusy = false }
        }
    }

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
        update { bindCarData(demo, vin, it) }
    }

    /** True while the name is still one of the app-chosen default names rather than one
     *  the user set. */
    private fun isDefaultName(name: String): Boolean =
        name == str(R.string.my_car) ||
            (1..99).any { name == str(R.string.car_n, it) }

    // ── Per-vehicle UI ──

    /** The currently active car, or null if none matches the active id. */
    val activeCar: Car?
        get() = data.cars.firstOrNull { it.id == data.settings.activeCarId }

    fun renameCar(id: String, name: String) = update { renameCarData(id, name, it) }

    /** Switches the active car. */
    fun selectCar(id: String) = updateSettings { selectCarSettings(id, it) }

    fun addCar(name: String) {
        // The name is trimmed, and a blank name such as "  " falls back to the default name.
        val car = Car(id = UUID.randomUUID().toString(), name = name.trim().ifEmpty { str(R.string.my_car) })
        update { addCarData(car, it) }
    }

    /** Removes a car. */
    fun deleteCar(id: String) = update { deleteCarData(id, it) }

    // Read a PID from the adapter under the shared lock and store the decoded value.
    private suspend fun readPid(e: Elm327, code: Int) {
        // Only the adapter exchange is held under the lock, so mode01 calls made here never
        // overlap; the miss bookkeeping runs after it is released.
        val b = elmLock.withLock { e.mode01(code) }
        if (b == null) {
            val n = (misses[code] ?: 0) + 1
            misses[code] = n
            // One miss isn't proof the PID is dead - a single timeout or dropped response shouldn't be
            // enough to evict it. Require consecutive misses before dropping it from the supported set.
            if (n >= 4) supported = supported - code
            return
        }
        misses[code] = 0  // got a valid reply; reset the miss streak
        store(code, b)
    }

    private fun store(code: Int, b: IntArray) {
        val p = Pids.get(code) ?: return
        val v = p.decode(b).toDouble()
        // A (near-)zero MAF (0x10) while the engine turns faster than 500 rpm (0x0C) isn't a real
        // reading. Such a value is not stored but counted as a miss, and after three in a row the PID
        // is dropped from the supported set and from the live values.
        if (code == 0x10 && v <= 0.05) {
            // With no RPM value yet, the engine counts as stopped, so a zero MAF is stored rather
            // than counted as a miss.
            val rpm = live[0x0C]?.value ?: 0.0
            if (rpm > 500.0) {
                val n = (misses[code] ?: 0) + 1
                misses[code] = n
                if (n >= 3) {  // third straight unexplained zero -> this PID isn't really reporting
                    supported = supported - code
                    live.remove(code)
                }
                return
            }
        }
        val prev = live[code]?.history ?: emptyList()
        // History keeps at most 60 samples, oldest dropped first: 60 stored values plus one new
        // one leave values 2 to 61.
        val hist = (prev + v.toFloat()).takeLast(60)
        live[code] = PidValue(v, hist)
        // PID 0x0D goes to feedAccel only after it has been stored, and only while accelOn is set.
        if (code == 0x0D && accelOn) feedAccel(v)
    }

    private suspend fun pollLoop(e: Elm327) {
        var i = 0
        var reqs = 0
        var rateStart = System.currentTimeMillis()
        var last = System.currentTimeMillis()
        var timeouts = 0
        misses.clear()
        lastCodeCheck = System.currentTimeMillis()
        while (currentCoroutineContext().isActive) {
            try {
                // RPM and speed are read on every cycle, the other wanted PIDs rotate through the rest
                val fast = listOf(0x0C, 0x0D).filter { it in supported }
                val wanted = (dashPids + screenPids + (if (recording) recCols else emptyList()))
                    .filter { it in supported && it !in fast }
                    .distinct()
                // Up to 6 PIDs per batch; with RPM and speed present, 4 slots rotate from i, so 10
                // wanted PIDs at i=8 give indices 8, 9, 0, 1.
                val slow = (0 until minOf(6 - fast.size, wanted.size))
                    .map { wanted[(i + it) % wanted.size] }
                    .distinct()
                val batch = fast + slow
                // Fewer than two PIDs use the single-read path below.
                val multi = if (batch.size < 2) null else elmLock.withLock { e.mode01Multi(batch) }
                var n = 0
                if (multi != null) {
                    for ((p, b) in multi) {
                        store(p, b)
                    }
                    reqs += multi.size
                    // At least 1, so the rotation keeps moving.
                    n = slow.size.coerceAtLeast(1)
                } else {
                    for (p in fast) {
                        readPid(e, p)
                        reqs++
                    }
                    n = if (wanted.size > 6) 3 else 1
                    for (k in 0 until minOf(n, wanted.size)) {
                        readPid(e, wanted[(i + k) % wanted.size])
                        reqs++
                    }
                }
                i += n
                // Battery voltage now and then; falls back to the control module voltage PID
                if (i % 15 < n) {
                    voltage = elmLock.withLock { e.voltage() } ?: live[0x42]?.value
                    reqs++
                }
                // Only consecutive timeouts count; five in a row end the loop with an IOException.
                timeouts = 0
            } catch (timeout: ObdTimeout) {
                if (++timeouts >= 5) {
                    throw IOException("lost")
                }
            }
            // Without RPM or speed there is little to refresh, so the loop waits longer.
            if (fastNone()) delay(250L) else delay(10L)
            val now = System.currentTimeMillis()
            val dt = (now - last) / 1000.0
            last = now
            tickTrip(dt)
            checkAlarms(now)
            if (settings.alarms && !isDemo && !dtcBusy && now - lastCodeCheck > 180_000L) {
                lastCodeCheck = now
                try {
                    checkNewCodes(e)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (_: Exception) {
                }
            }
            if (recording) {
                recordRow(now)
            }
            if (now - rateStart >= 1000L) {
                // For example, 42 requests over 1200 ms give 35.
                requestsPerSec = (reqs * 1000 / (now - rateStart)).toInt()
                reqs = 0
                rateStart = now
            }
        }
    }

    private fun fastNone(): Boolean = 0x0C !in supported && 0x0D !in supported

    // Engine fuel rate if available, else an estimate from mass air flow
    fun fuelLph(): Double? {
        live[0x5E]?.let { return it.value }
        // For example, a mass air flow of 10 gives 36000 / 10951.5 ≈ 3.29.
        live[0x10]?.let { return it.value * 3600.0 / 10951.5 }
        return null
    }

    private fun startTrip() {
        tripStart = System.currentTimeMillis()
        lastTripSave = tripStart
        tripKm = 0.0
        tripLiters = 0.0
        tripMaxKmh = 0.0
        tripDriveSec = 0.0
    }

    private fun tickTrip(dt: Double) {
        // Gaps over 5 s are skipped so a stall adds no distance or fuel.
        if (dt <= 0.0 || dt > 5.0) return
        val v = live[0x0D]?.value ?: 0.0
        // km/h times seconds / 3600 gives km: 36 km/h for 1 s adds 0.01.
        tripKm += v * dt / 3600.0
        if (v > 1.0) {
            tripDriveSec += dt
        }
        tripMaxKmh = maxOf(tripMaxKmh, v)
        val rpm = live[0x0C]?.value ?: 0.0
        // Fuel counts only above 200 rpm.
        if (rpm > 200.0) {
            tripLiters += (fuelLph() ?: 0.0) * dt / 3600.0
        }
        val now = System.currentTimeMillis()
        // Saves the running trip every 30 s.
        if (now - lastTripSave > 30_000L) {
            lastTripSave = now
            saveTrip(now)
        }
    }

    private fun saveTrip(end: Long) {
        if (tripStart == 0L) return
        val start = tripStart
        val keep = tripKm >= 0.3
        val t = Trip(start, end, tripKm, tripLiters, tripMaxKmh, settings.activeCarId)
        // Replaces the stored entry of this trip; trips that are too short are dropped
        update { saveTripData(keep, t, start, it) }
    }

    private fun finishTrip() {
        if (tripStart == 0L) return
        saveTrip(System.currentTimeMillis())
        // Cleared after the final save, so tripActive becomes false.
        tripStart = 0L
    }

    val tripActive: Boolean
        get() = tripStart != 0L

    /**
     * Reads the trouble codes from the vehicle over the ELM327 adapter and
     * publishes the results into the app state.
     */
    private suspend fun readCodes(e: Elm327) {
        // OBD modes 03 (stored), 07 (pending) and 0A (permanent)
        val s = elmLock.withLock { e.dtcs(3) }
        // The lock is taken per request, so other adapter users can interleave between requests.
        val p = elmLock.withLock { e.dtcs(7) }
        val pm = elmLock.withLock { e.dtcs(10) }
        val diesel = CarIdent.fuelFromPids(supported) == "diesel"
        // Readiness, freeze frame and KWP timeouts become null, while a timeout in modes 03, 07 or
        // 0A propagates, and nothing is published.
        val r: Readiness? = try {
            elmLock.withLock { e.readiness(diesel) }
        } catch (timeout: ObdTimeout) {
            null
        }
        val fz: String? = try {
            elmLock.withLock { e.freezeDtc() }
        } catch (timeout: ObdTimeout) {
            null
        }
        val kwpRaw: Map<String, Int>? = if (e.isCan) {
            null
        } else {
            try {
                elmLock.withLock { e.kwpDtcs() }
            } catch (timeout: ObdTimeout) {
                null
            }
        }
        val kwp = kwpRaw ?: emptyMap()
        // KWP codes with both status bits of 0x60 set count as active
        val kwpActive = kwp.filter { (it.value and 0x60) == 0x60 }.keys
        val kwpArchive = kwp.keys - kwpActive
        val obdCodes = (s + p + pm).distinct()
        step(ReadStep("obd", if (obdCodes.isEmpty()) 0 else 1, obdCodes.size))
        if (!e.isCan) {
            step(
                if (kwpRaw == null) ReadStep("kwp", -1)
                else ReadStep("kwp", if (kwp.isEmpty()) 0 else 1, kwpActive.size, kwpArchive.size)
            )
        }
        // Active combines mode 03 codes with active KWP codes.
        val active = (s + kwpActive).distinct()
        val brand = DtcDb.brandOf(vin)
        stored = active.map { DtcDb.info(it, Lang.code, brand, isDiesel()) }
        // Pending drops codes already active, and archived drops active and pending ones, so each
        // appears once there.
        pending = p.filterNot { it in active }.map { DtcDb.info(it, Lang.code, brand, isDiesel()) }
        permanent = pm.map { DtcDb.info(it, Lang.code, brand, isDiesel()) }
        archived = kwpArchive.filterNot { it in active || it in p }
            .map { DtcDb.info(it, Lang.code, brand, isDiesel()) }
        readiness = r
        freezeDtc = fz
        lastScan = System.currentTimeMillis()
        val rec = ScanRecord(
            lastScan,
            settings.activeCarId,
            active,
            p,
            r?.milOn ?: active.isNotEmpty(),
            archived.map { it.code },
        )
        update { addScanData(rec, it) }
        loadOnline()
    }

    /**
     * Diesel detection: true if the active car's spec says diesel, or if the
     * supported-PID bitmap points to a diesel engine.
     */
    fun isDiesel(): Boolean {
        // With no active car the spec check yields false, so the supported-PID bitmap decides
        // alone.
        return getCarSpec()?.fuel == "diesel" || CarIdent.fuelFromPids(supported) == "diesel"
    }

    /** Active saved car's spec, or null. */
    fun getCarSpec(): CarSpec? = activeCar?.spec

    /** Suspected-DTC findings from the stored DTC list + active live data. */
    val findings: List<Finding> get() {
        // Stored and pending codes are analyzed as one list; a code present in both appears twice,
        // since nothing here removes duplicates.
        val codes = (stored + pending).map { it.code }
        // Archived codes go in separately from the active ones.
        val ac = archived.map { it.code }
        return Diagnosis.analyze(
            codes,
            ac,
            // PID 0x0C: engine RPM
            live[0x0C]?.value,
            // Adapter voltage only while connected
            if (conn == ConnState.CONNECTED) voltage else null,
            // PID 0x05: coolant temperature
            live[0x05]?.value,
            // Brand from the read VIN, falling back to the saved car's VIN
            DtcDb.brandOf(vin.ifEmpty { activeCar?.vin ?: "" }),
        )
    }

    // Reads VIN and ECU identification, stores the spec on the active car and, for a full VIN,
    // starts a background lookup whose result is merged into that car.
    private suspend fun readIdent(e: Elm327, forceOnline: Boolean = false) {
        identBusy = true
        try {
            if (vin.isEmpty()) {
                val v = elmLock.withLock {
                    e.vin()
                }.orEmpty()
                if (v.isNotEmpty()) bindCar(v)
                vin = v
            }
            var spec = if (vin.isNotEmpty()) CarIdent.fromVin(vin) else CarSpec(time = System.currentTimeMillis())
            // Only ObdTimeout is caught, so a silent ECU leaves this field empty instead of
            // aborting the whole identification.
            val cvns = try {
                elmLock.withLock {
                    e.mode09Text(4)
                }
            } catch (_: ObdTimeout) {
                emptyList()
            }
            val ecuNames = try {
                elmLock.withLock {
                    e.mode09Text(10)
                }
            } catch (_: ObdTimeout) {
                emptyList()
            }
            val kwpPart = try {
                elmLock.withLock {
                    e.kwpPartNumber()
                }
            } catch (_: ObdTimeout) {
                null
            }
            val fuel = if (0x51 in supported) try {
                elmLock.withLock {
                    e.mode01(0x51)
                }?.firstOrNull()
            } catch (_: ObdTimeout) {
                null
            } else null
            val baro = if (0x1C in supported) try {
                elmLock.withLock {
                    e.mode01(0x1C)
                }?.firstOrNull()
            } catch (_: ObdTimeout) {
                null
            } else null
            spec = CarIdent.withEcu(spec, cvns, ecuNames, kwpPart, fuel, baro, readiness?.compression, supported)
            if (!e.isCan) {
                step(
                    if (kwpPart == null) ReadStep("part", -1, 0, 0, "")
                    else ReadStep(
                        "part", 1, 0, 0, spec.ecuPart.ifEmpty {
                            kwpPart
                        })
                )
            }
            // distinct() drops an entry that appears more than once; with none left, the step
            // reports -1.
            val ids = (ecuNames + cvns).distinct()
            step(
                if (ids.isEmpty()) ReadStep("cal", -1, 0, 0, "") else ReadStep(
                    "cal", 1, 0, 0, ids.joinToString(
                        " · "
                    )
                )
            )
            // The car id is captured before the launch so a late lookup result merges into this
            // car even if the active car changes meanwhile.
            val id = settings.activeCarId
            val old = activeCar?.spec
            // An earlier online spec is kept unless forceOnline.
            if (!forceOnline && old?.online == true) spec = CarIdent.merge(spec, old)
            update { setCarSpecData(id, spec, it) }
            // The online lookup runs only for a 17-character VIN outside demo mode, and only when
            // forced or when the stored spec is not already online.
            if (vin.length == 17 && !isDemo && (forceOnline || old == null || !old.online)) {
                val v = vin
                viewModelScope.launch {
                    val fill = withContext(Dispatchers.IO) {
                        readCarSpecOnline(v) ?: return@withContext null
                    } ?: return@launch
                    update { d ->
                        d.copy(cars = d.cars.map { c ->
                            val s = c.spec
                            // A car whose spec is null is left unchanged.
                            if (c.id == id && s != null) c.copy(
                                spec = CarIdent.merge(
                                    s, fill
                                )
                            ) else c
                        })
                    }
                }
            }
        } finally {
            // Cleared even when the VIN read throws.
            identBusy = false
        }
    }

    // reads the VIN from the adapter; a new non-empty VIN is stored and bound to its car
    suspend fun askVin(): String? {
        val e = elm ?: return null
        // The adapter lock keeps this read from overlapping other adapter commands. A null reply
        // becomes an empty string, and cancellation is rethrown so the coroutine still stops.
        val v = try { elmLock.withLock { e.vin() } ?: "" }
        // a connection error here yields an empty VIN instead of failing
        catch (ex: CancellationException) { throw ex }
        catch (ex: Exception) { "" }
        // An empty or unchanged VIN keeps the stored one and skips rebinding, but the caller still
        // gets the empty result.
        if (v.isNotEmpty() && v != vin) { vin = v; bindCar(v) }
        return v
    }

    // identification on request: reconnects if there is no adapter, otherwise reads the ident online
    fun identify() {
        val e = elm
        // Without an adapter, a quick connect starts only when none is already under way. This
        // call never identifies in that case.
        if (e == null) { if (canQuickConnect && conn != ConnState.CONNECTING && conn != ConnState.INIT) quickConnect(); return }
        if (identBusy) return
        viewModelScope.launch { try { readIdent(e, forceOnline = true) } catch (ex: Exception) { say(str(R.string.err_read)) } }
    }

    // resolves all code lists again for the current language, brand and fuel type
    fun relocalizeCodes() {
        // The brand is derived once from the current VIN and shared by all four lists.
        val brand = DtcDb.brandOf(vin)
        stored = stored.map { DtcDb.info(it.code, Lang.code, brand, isDiesel()) }
        pending = pending.map { DtcDb.info(it.code, Lang.code, brand, isDiesel()) }
        permanent = permanent.map { DtcDb.info(it.code, Lang.code, brand, isDiesel()) }
        archived = archived.map { DtcDb.info(it.code, Lang.code, brand, isDiesel()) }
        // Runs after all four lists are replaced, so it sees the relocalized entries.
        loadOnline()
    }

    fun scanCodes() {
        val e = elm ?: return
        if (dtcBusy) return
        viewModelScope.launch {
            dtcBusy = true
            // The finally clause clears the busy flag even when the read fails.
            try { readCodes(e) } catch (ex: Exception) { say(str(R.string.err_read)) } finally { dtcBusy = false }
        }
    }

    fun clearCodes() {
        // Without an adapter this does nothing and the busy flag is never set.
        val e = elm ?: return
        viewModelScope.launch {
            dtcBusy = true
            try {
                // Only the clear command holds the lock; the 1200 ms wait runs outside it, so
                // other adapter calls can proceed during the pause.
                val ok = elmLock.withLock { e.clearDtcs() }
                delay(1200)
                readCodes(e)
                say(str(if (ok) R.string.cleared_ok else R.string.cleared_fail))
            } catch (ex: Exception) {
                say(str(R.string.cleared_fail))
            } finally {
                dtcBusy = false
            }
        }
    }

    /** Freeze-frame snapshot recorded when the stored DTC set; PIDs that fail to read are skipped. */
    suspend fun loadFreezeFrame(): List<Pair<Pid, Double>> {
        val e = elm ?: return emptyList()
        val codes = listOf(0x0C, 0x0D, 0x05, 0x04, 0x11, 0x0B, 0x06, 0x07, 0x0F, 0x10)
        return codes.mapNotNull { c ->
            val p = Pids.get(c) ?: return@mapNotNull null
            val b = (try {
                // The lock is taken per PID, so other commands may interleave between reads.
                elmLock.withLock { e.freeze(c) }
            } catch (ex: Exception) {
                // A thrown read and a null result both drop that PID; output keeps the order of
                // codes.
                null
            }) ?: return@mapNotNull null
            p to p.decode(b)
        }
    }

    fun readTests() {
        val e = elm ?: return
        if (testsBusy) return
        viewModelScope.launch {
            testsBusy = true
            try {
                tests = elmLock.withLock { e.mode06() }
            } catch (ce: CancellationException) { throw ce }
              catch (ex: Exception) { say(str(R.string.err_read)); }
              finally { testsBusy = false }
        }
    }

    /** Battery test: records voltage+RPM while the engine is cranked and gives the verdict.
     *  The loop samples every 40 ms until the engine has run for 9 s, or for 20 s if it does not start. */
    fun startBatteryTest() {
        val e = elm ?: return
        // Starting again cancels a test still in progress.
        battJob?.cancel()
        battJob = viewModelScope.launch {
            val samples = ArrayList<BatteryCheck.Sample>()
            battVerdict = null; battPhase = BattPhase.CRANK
            val t0 = System.currentTimeMillis()
            var runSince = 0L
            try {
                while (true) {
                    val now = System.currentTimeMillis()
                    // A failed read yields null and only skips this sample. Cancellation is
                    // rethrown so a cancelled test stops instead of looping.
                    val v = try { elmLock.withLock { e.voltage() } }
                            catch (ce: CancellationException) { throw ce }
                            catch (ex: Exception) { null }
                    val rpm = live[0x0C]?.value
                    if (v != null) { samples += BatteryCheck.Sample(now, v, rpm); battNow = v }
                    // runSince keeps the first instant above 500 rpm and is not reset if rpm falls
                    // again.
                    if ((rpm ?: 0.0) > 500.0) { if (runSince == 0L) runSince = now; battPhase = BattPhase.RUNNING }
                    // If the engine starts 3 s in, the loop ends about 12 s after t0. If rpm never
                    // passes 500, it ends after 20 s.
                    if ((runSince > 0L && now - runSince > 9_000L) || (runSince == 0L && now - t0 > 20_000L)) break
                    delay(40)
                }
            } finally {
                // This also runs on cancellation, so the verdict is computed from whatever samples
                // exist, possibly none.
                battVerdict = BatteryCheck.analyze(samples)
                battPhase = BattPhase.DONE
            }
        }
    }

    /** Feeds the acceleration timer with the current speed and records a finished run. */
    private fun feedAccel(v: Double) {
        val r = accel.feed(v, System.currentTimeMillis())
        accelState = accel.state
        accelElapsed = accel.elapsed
        if (r != null) {
            val run = PerfRun(System.currentTimeMillis(), settings.activeCarId,
                r.t60, r.t100, r.t60to100, r.t400, r.v400)
            update { addPerfData(run, it) }
        }
    }
    fun clearPerf() {
        update { clearPerfData(this, it) } }

    fun dismissAlarm() { alarm?.let { alarmQuiet[it.key] = System.currentTimeMillis() }; alarm = null }

    private fun raise(key: String, text: String) {
        if (!settings.alarms || isDemo) return
        // A dismissed key stays muted for ten minutes; a key never dismissed counts from 0 and so
        // is never muted.
        if (System.currentTimeMillis() - (alarmQuiet[key] ?: 0L) < 10 * 60_000L) return
        if (alarm?.key == key) return
        alarm = Alarm(key, text)
        platformBeep(ctx)
    }

    /** Raises coolant temperature and charging voltage alarms from the live readings. */
    private fun checkAlarms(now: Long) {
        if (!settings.alarms || isDemo) return
        val rpm = live[0x0C]?.value ?: 0.0
        live[0x05]?.value?.let { if (it >= settings.alarmCoolant)
            raise("overheat", str(R.string.alarm_overheat, num(it, 0))) }
        val v = voltage
        // Charging voltage is only checked with the engine running.
        if (v != null && rpm > 600) {
            // Low charge must hold for over 20 s before the alarm is raised, so brief dips while
            // idling don't trigger it.
            if (v < 12.8) { if (lowChargeSince == 0L) lowChargeSince = now
                if (now - lowChargeSince > 20_000) raise("charge", str(R.string.alarm_charge, num(v, 1))) }
            else lowChargeSince = 0L
            if (v > 15.3) raise("volt_high", str(R.string.alarm_volt_high, num(v, 1)))
        } else lowChargeSince = 0L
    }

    /** Reads stored (mode 3) and pending (mode 7) codes and raises an alarm for the first one not seen before. */
    private suspend fun checkNewCodes(e: Elm327) {
        val known = (stored + pending + permanent + archived).map { it.code }.toSet()
        val current = try {
            elmLock.withLock { e.dtcs(0x03) + e.dtcs(0x07) }
        } catch (t: ObdTimeout) { return }  // timed out, skip this pass
        // Codes already in any list, or repeated across modes 3 and 7, are not treated as new.
        val fresh = current.distinct().filter { it !in known }
        if (fresh.isEmpty()) return
        // Reloads the code lists before the title lookup below, so the new code can be found in
        // stored or pending.
        readCodes(e)  // refresh all mode lists so the new code shows up
        val c = fresh.first()
        val title = (stored + pending).firstOrNull { it.code == c }?.let { titleFor(it) } ?: ""
        raise("code_$c", str(R.string.alarm_new_code, c, title))
    }

    /* -------- Odometer & service intervals -------- */

    /** Current odometer = baseline + total distance of all trips since the baseline. */
    fun odometer(car: Car): Int? {
        if (car.odoTime == 0L) return null
        // Only trips starting at or after the baseline time count, so setting the odometer
        // excludes earlier trips.
        val km = data.trips.filter { it.carId == car.id && it.start >= car.odoTime }.sumOf { it.km }
        // Trip distance is summed in fractions and truncated once at the end.
        return car.odoKm + km.toInt()
    }

    fun setOdometer(km: Int) {
        val id = settings.activeCarId
        update { setOdometerData(id, km, it) }
    }

    fun services(car: Car): List<ServiceItem> {
        val diesel = car.spec?.fuel == "diesel" || (car.id == settings.activeCarId && isDiesel())
        val defaults = buildList {
            add(ServiceItem(car.id, "oil", 15_000, 12))
            add(ServiceItem(car.id, "air", 30_000, 24))
            add(ServiceItem(car.id, "cabin", 15_000, 12))
            add(ServiceItem(car.id, "fuel", if (diesel) 30_000 else 60_000, if (diesel) 24 else 48))
            if (!diesel) add(ServiceItem(car.id, "plugs", 60_000, 48))
            add(ServiceItem(car.id, "belt", 120_000, 60))
            add(ServiceItem(car.id, "brake", 0, 24)) // time-based only
            add(ServiceItem(car.id, "coolant", 0, 60))
        }
        val own = data.services.filter { it.carId == car.id }
        // A saved item replaces the default of the same kind; saved kinds with no default are not
        // returned.
        return defaults.map { d -> own.firstOrNull { it.kind == d.kind } ?: d }
    }

    /**
     * Keeps at most one item per car and kind.
     */
    private fun putService(s: ServiceItem) = update { putServiceData(s, it) }

    /* ---------- services & recording & files ---------- */

    fun serviceDone(s: ServiceItem, car: Car) = putService(s.copy(lastKm = odometer(car) ?: -1, lastTime = System.currentTimeMillis()))
    fun serviceInterval(s: ServiceItem, km: Int, months: Int) = putService(s.copy(everyKm = km, everyMonths = months))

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
            val uri = withContext(Dispatchers.IO) { exportCsvUri(ctx, name, text) }
            if (uri != null) addFile(SavedFile(name, uri.toString(), System.currentTimeMillis(), "text/csv"))
            say(if (uri != null) str(R.string.saved_downloads, name) else str(R.string.save_failed))
        }
    }

    /**
     * Only the newest 200 file entries are kept.
     */
    fun addFile(f: SavedFile) { viewModelScope.launch { update { it.copy(files = (it.files + f).takeLast(200)) } } }
    fun removeFile(f: SavedFile) = update { removeFileData(f, it) }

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

    /**
     * The added car also becomes the active car.
     */
    private fun addCarData(car: Car, d: AppData) =
        d.copy(settings = d.settings.copy(activeCarId = car.id), cars = d.cars + car)


    private fun deleteCarData(id: String, d: AppData): AppData {
        val cars = d.cars.filterNot { it.id == id }
        // Deleting the active car makes the first remaining car active, or sets an empty id when
        // no car is left. Its trips and scans are dropped too.
        return d.copy(
            cars = cars,
            trips = d.trips.filterNot { it.carId == id },
            scans = d.scans.filterNot { it.carId == id },
            settings = if (d.settings.activeCarId == id) d.settings.copy(activeCarId = cars.firstOrNull()?.id ?: "") else d.settings,
        )
    }

    // --- Trips & garage ---------------------------------------------------------
    private fun saveTripData(keep: Boolean, trip: Trip, start: Long, d: AppData) =
        d.copy(trips = (if (keep) (d.trips.filterNot { it.start == start } + trip) else d.trips.filterNot { it.start == start }).takeLast(500))


    /**
     * Only the newest 100 scans are kept; the oldest are dropped first.
     */
    private fun addScanData(rec: ScanRecord, d: AppData) =
        d.copy(scans = (d.scans + rec).takeLast(100))


    private fun setCarSpecData(id: String, spec: CarSpec, d: AppData) =
        d.copy(cars = d.cars.map { c -> if (c.id == id) c.copy(spec = spec) else c })

    // --- Acceleration runs -------------------------------------------------------
    private fun addPerfData(run: PerfRun, d: AppData) =
        d.copy(perf = (d.perf + run).takeLast(100))


    /**
     * Only runs of the active car are cleared.
     */
    private fun clearPerfData(viewModel: ObdViewModel, d: AppData) =
        d.copy(perf = d.perf.filter { it.carId != viewModel.settings.activeCarId })


    private fun setOdometerData(id: String, km: Int, d: AppData) =
        d.copy(cars = d.cars.map { if (it.id == id) it.copy(odoKm = km, odoTime = System.currentTimeMillis()) else it })


    /**
     * Replaces any item with the same car and kind, so each pair keeps at most one entry, and the
     * new one moves to the end.
     */
    private fun putServiceData(s: ServiceItem, d: AppData) =
        d.copy(services = d.services.filterNot { it.carId == s.carId && it.kind == s.kind } + s)

    // --- Saved files ---------------------------------------------------------------
    private fun removeFileData(f: SavedFile, d: AppData) =
        d.copy(files = d.files - f)
}

/** A raised alarm: key for muting, text for the banner. */
data class Alarm(val key: String, val text: String)
