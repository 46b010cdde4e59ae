package com.allelio.app

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.allelio.app.obd.BatteryCheck
import com.allelio.app.obd.Elm327
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ObdViewModel(application: Application) : AndroidViewModel(application) {

    private var elm: Elm327? = null
    private val elmLock = Mutex()

    // Test de batería arrastrando (cranking)
    enum class BattPhase { IDLE, CRANK, RUNNING, DONE }
    private val battPhaseState = mutableStateOf(BattPhase.IDLE)
    var battPhase: BattPhase get() = battPhaseState.value; private set(v) { battPhaseState.value = v }
    private val battVerdictState = mutableStateOf<BatteryCheck.Verdict?>(null)
    var battVerdict: BatteryCheck.Verdict? get() = battVerdictState.value; private set(v) { battVerdictState.value = v }
    private val battNowState = mutableStateOf<Double?>(null)
    var battNow: Double? get() = battNowState.value; private set(v) { battNowState.value = v }
    private var battJob: Job? = null

    fun readTests() {
        val e = elm ?: return
        if (testsBusy) return
        viewModelScope.launch {
            testsBusy = true
            try {
                val res = elmLock.withLock { e.mode06() }
                setTests(res)
            } catch (ce: CancellationException) { throw ce }
              catch (ex: Exception) { say(str(50)); }
              finally { testsBusy = false }
        }
    }

    /** Test de batería: graba voltaje+RPM mientras se arranca el motor y da el veredicto.
     *  El bucle muestrea cada 40 ms hasta llevar 9 s con el motor en marcha, o 20 s si no arranca. */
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
                    val rpm = live[12]?.value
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

}
