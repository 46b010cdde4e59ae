package com.allelio.app

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import com.allelio.app.obd.Elm327
import com.allelio.app.obd.Pids
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ObdViewModel(app: Application) : AndroidViewModel(app) {

    private val live: SnapshotStateMap<Int, PidValue> = mutableStateMapOf()
    private val elmLock = Mutex()
    // Consecutive failed or implausible reads per PID
    private val misses: MutableMap<Int, Int> = mutableMapOf()
    private var accelOn = false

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
            if (n >= 4) setSupported(getSupported() - code)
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
                    setSupported(getSupported() - code)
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

}
