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
import com.allelio.app.obd.CarFacts
import com.allelio.app.obd.DtcDb
import com.allelio.app.obd.DtcInfo
import com.allelio.app.obd.DtcOnline
import com.allelio.app.obd.Elm327
import com.allelio.app.obd.ObdTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ObdViewModel(app: Application) : AndroidViewModel(app) {

    private val ctx: Context get() = getApplication<Application>()

    /**
     * The stored state is loaded synchronously while the ViewModel is constructed. Property
     * initializers run in textual order, so this load runs before the init block below.
     */
    var data by mutableStateOf(Storage.load(app))
        private set
    /** Изменения применяются мгновенно, а на диск сохраняются с задержкой 400 мс
     *  (debounce). Запись идёт на IO-потоке. */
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
            withContext(Dispatchers.IO) { Storage.persistSnapshot(ctx, snap) }
        }
    }
    private var saveJob: kotlinx.coroutines.Job? = null

    init {
        // These run after the stored state has loaded. Each receives the Application, so they do
        // not hold a reference to an Activity.
        DtcDb.init(app)
        DtcOnline.init(app)
        CarFacts.init(app)
    }

    /** Однократные события для показа пользователю. */
    val events = kotlinx.coroutines.flow.MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * Settings changes go through update, so they follow the same immediate-apply and
     * debounced-save rule.
     */
    fun updateSettings(f: (Settings) -> Settings) = update { it.copy(settings = f(it.settings)) }

    val settings: Settings get() = data.settings

    // ── подключение ──
    var conn by mutableStateOf(ConnState.IDLE); private set
    var connError by mutableStateOf(""); private set
    var connDevice by mutableStateOf<FoundDevice?>(null); private set
    /**
     * This is false whenever no device is connected, because a null device never matches DEMO.
     */
    val isDemo get() = connDevice?.kind == DevKind.DEMO
    /** Отправляет сообщение пользователю. */
    private fun say(text: String) { events.tryEmit(text) }
    /** Строка из ресурсов с подстановкой. */
    private fun str(id: Int, vararg args: Any) = ctx.getString(id, *args)

    // ── телеметрия ──
    val live = mutableStateMapOf<Int, PidValue>()
    var voltage by mutableStateOf<Double?>(null); private set
    var supported by mutableStateOf<Set<Int>>(emptySet()); private set
    var vin by mutableStateOf(""); private set
    var protocolName by mutableStateOf(""); private set
    var elmVersion by mutableStateOf(""); private set
    var requestsPerSec by mutableStateOf(0); private set

    // ── ошибки ──
    var stored by mutableStateOf<List<DtcInfo>>(emptyList()); private set
    var pending by mutableStateOf<List<DtcInfo>>(emptyList()); private set
    var permanent by mutableStateOf<List<DtcInfo>>(emptyList()); private set
    var archived by mutableStateOf<List<DtcInfo>>(emptyList()); private set
    var readiness by mutableStateOf<Readiness?>(null); private set
    var freezeDtc by mutableStateOf<String?>(null); private set
    var dtcBusy by mutableStateOf(false); private set
    var lastScan by mutableStateOf(0L); private set

    // ── коды онлайн ──
    /** Онлайн-описания кодов: код → (поле → значение). */
    var online by mutableStateOf<Map<String, Map<String, String?>>>(emptyMap()); private set
    var onlineBusy by mutableStateOf(false); private set
    private var onlineJob: kotlinx.coroutines.Job? = null

    // ── поездки ──
    var tripStart by mutableStateOf(0L); private set
    var tripKm by mutableStateOf(0.0); private set
    var tripLiters by mutableStateOf(0.0); private set
    var tripMaxKmh by mutableStateOf(0.0); private set
    var tripDriveSec by mutableStateOf(0.0); private set
    var recording by mutableStateOf(false); private set
    var recRows by mutableStateOf(0); private set
    private var recCols = listOf<Int>()
    private val recText = StringBuilder()

    /** Набор PID, нужных открытому экрану телеметрии. */
    private var screenPids: Set<Int> = emptySet()
    private val dashPids = listOf(0x05, 0x04, 0x10, 0x5E, 0x2F)
    private var transport: ObdTransport? = null
    private var elm: Elm327? = null
    /** Замок для обмена с адаптером. */
    private val elmLock = kotlinx.coroutines.sync.Mutex()
    private var connJob: kotlinx.coroutines.Job? = null
    private val devices = mutableStateListOf<FoundDevice>()
    var scanning by mutableStateOf(false); private set
    private var scanJob: kotlinx.coroutines.Job? = null
    /**
     * Found devices are deduplicated by id. When the same id is reported again, the first entry is
     * kept and the later report is ignored.
     */
    private val finder = DeviceFinder(app) { dev ->
        if (devices.none { it.id == dev.id }) devices.add(dev)
    }
    /** Автоподключение уже пробовали. */
    private var autoTried = false

    // ── диагностика инициализации ──
    /** Текущий шаг инициализации. */
    var initStep by mutableStateOf(""); private set
    /** Стадия подключения. */
    var stage by mutableStateOf(""); private set
    /** Найденные в сети автомобиля блоки. */
    var ecus by mutableStateOf<List<UdsProbe.DiscoveredEcu>>(emptyList()); private set
    /** Шаги чтения по блокам. */
    var readSteps by mutableStateOf<List<Pair<UdsProbe.OverallEcu, String?>>>(emptyList()); private set
    /** Последний адаптер. */
    private var lastElm: Elm327? = null
    /** Шаг инициализации адаптера. */
    private var connNote = ""

    private val misses = mutableMapOf<Int, Int>()
    private var lastTripSave = 0L

    var identBusy by mutableStateOf(false); private set

    // ── тесты ──
    var tests by mutableStateOf<TestsState?>(null); private set
    var testsBusy by mutableStateOf(false); private set

    // ── анализ АКБ ──
    enum class BattPhase { IDLE, CRANK, RUNNING, DONE }
    var battPhase by mutableStateOf(BattPhase.IDLE); private set
    var battVerdict by mutableStateOf<BatteryAnalyzer.BatteryTestResult?>(null); private set
    /** Живое состояние прогона АКБ (фаза + значения). */
    var battNow by mutableStateOf<BatteryAnalyzer.BatteryNow?>(null); private set
    private var battJob: kotlinx.coroutines.Job? = null

    // ── замер разгона ──
    private val accel = com.allelio.app.obd.AccelTimer()
    private var accelOn = false
    /**
     * The timer state starts at WAIT_STOP before any measurement has begun.
     */
    var accelState by mutableStateOf(com.allelio.app.obd.AccelTimer.State.WAIT_STOP); private set
    var accelElapsed by mutableStateOf(0.0); private set

    // ── сообщение алармов ──
    var alarm by mutableStateOf<Alarm?>(null); private set
    private val alarmQuiet = mutableMapOf<String, Long>()
    /** Момент, с которого напряжение непрерывно ниже нормы (0 = в норме). */
    private var lowChargeSince = 0L
    private var lastCodeCheck = 0L
}
