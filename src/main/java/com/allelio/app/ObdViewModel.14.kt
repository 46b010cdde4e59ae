package com.allelio.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.allelio.app.obd.AccelTimer
import com.allelio.app.obd.Elm327
import com.allelio.app.obd.ObdTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ObdViewModel(application: Application) : AndroidViewModel(application) {

    /** Latest PID readings keyed by PID number. */
    private val live = mutableStateMapOf<Int, PidValue>()
    // Serialises ELM327 command exchanges.
    private val elmLock = Mutex()
    private val accel = AccelTimer()
    var accelOn = false
        set(v) {
            field = v
            // The timer restarts only when switched on.
            if (v) accel.reset()
            accelState = accel.state
        }
    /** The active performance-timer phase (mirrors [accelOn] + the timer). */
    var accelState by mutableStateOf(AccelTimer.State.OFF); private set
    /** Elapsed time reported by the acceleration timer. */
    var accelElapsed by mutableStateOf(0.0); private set

    /** Feeds the acceleration timer with the current speed and records a finished run. */
    private fun feedAccel(v: Double) {
        val r = accel.feed(v, System.currentTimeMillis())
        accelState = accel.state
        accelElapsed = accel.elapsed
        if (r != null) {
            val run = PerfRun(System.currentTimeMillis(), settings.activeCarId,
                r.t60, r.t100, r.t60to100, r.t400, r.v400)
            // Newest run first, capped at 50 runs.
            update { d -> d.copy(perfRuns = listOf(run) + d.perfRuns.take(49)) }
        }
    }
    fun clearPerf() {
        update { d -> d.copy(perfRuns = d.perfRuns.filter { it.carId != settings.activeCarId }) } }

    /** Currently raised alarm, or null. */
    var alarm by mutableStateOf<Alarm?>(null); private set
    /** Time each alarm key was last dismissed; a dismissed alarm stays muted for a while. */
    private val alarmQuiet = mutableMapOf<String, Long>()
    private var lowChargeSince = 0L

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
            raise("overheat", str(537, num(it, 0))) }
        val v = voltage
        // Charging voltage is only checked with the engine running.
        if (v != null && rpm > 600) {
            // Low charge must hold for over 20 s before the alarm is raised, so brief dips while
            // idling don't trigger it.
            if (v < 12.8) { if (lowChargeSince == 0L) lowChargeSince = now
                if (now - lowChargeSince > 20_000) raise("charge", str(538, num(v, 1))) }
            else lowChargeSince = 0L
            if (v > 15.3) raise("volt_high", str(539, num(v, 1)))
        } else lowChargeSince = 0L
    }

    /** Reads stored (mode 3) and pending (mode 7) codes and raises an alarm for the first one not seen before. */
    private suspend fun checkNewCodes(e: Elm327) {
        val known = (stored + pending + permanent + archived).map { it.code }.toSet()
        val now = try {
            elmLock.withLock { e.dtcs(0x03) + e.dtcs(0x07) }
        } catch (t: ObdTimeout) { return }  // timed out, skip this pass
        // Codes already in any list, or repeated across modes 3 and 7, are not treated as new.
        val fresh = now.distinct().filter { it !in known }
        if (fresh.isEmpty()) return
        // Reloads the code lists before the title lookup below, so the new code can be found in
        // stored or pending.
        readCodes(e)  // refresh all mode lists so the new code shows up
        val c = fresh.first()
        val title = (stored + pending).firstOrNull { it.code == c }?.let { titleFor(it) } ?: ""
        raise("code_$c", str(540, c, title))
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
        update { d -> d.copy(cars = d.cars.map { if (it.id == id)
            it.copy(odoKm = km, odoTime = System.currentTimeMillis()) else it }) }
    }

    fun services(car: Car): List<ServiceItem> {
        val diesel = car.spec?.fuel == "diesel" || (car.id == settings.activeCarId && isDiesel)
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
    private fun putService(s: ServiceItem) = update { d ->
        d.copy(services = d.services.filterNot { it.carId == s.carId && it.kind == s.kind } + s) }
}
