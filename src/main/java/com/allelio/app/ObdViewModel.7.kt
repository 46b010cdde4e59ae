package com.allelio.app

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import com.allelio.app.obd.Elm327
import com.allelio.app.obd.ObdTimeout
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ObdViewModel(app: Application) : AndroidViewModel(app) {
    val live = mutableStateMapOf<Int, PidValue>()
    private var recCols: List<Int> = emptyList()
    private var screenPids: Set<Int> = emptySet()
    private val dashPids = mutableListOf<Int>()
    private val elmLock = Mutex()
    private val misses = mutableMapOf<Int, Int>()
    private var lastTripSave = 0L
    private var lastCodeCheck = 0L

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
        update { d ->
            d.copy(trips = d.trips.filter { it.start != start } + (if (keep) listOf(t) else emptyList()))
        }
    }

    private fun finishTrip() {
        if (tripStart == 0L) return
        saveTrip(System.currentTimeMillis())
        // Cleared after the final save, so tripActive becomes false.
        tripStart = 0L
    }

    val tripActive: Boolean
        get() = tripStart != 0L
}
