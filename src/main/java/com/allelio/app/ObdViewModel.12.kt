package com.allelio.app

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.allelio.app.obd.Elm327
import com.allelio.app.obd.Pid
import com.allelio.app.obd.Pids
import com.allelio.app.obd.TestResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 12 of 16 of the ObdViewModel class. This part covers clearing
// stored trouble codes, loading freeze-frame data, and the test-result state.
// Members used here and declared in other parts:
//   private fun say(text: String)
//   private fun str(id: Int, vararg args: Any): String
//   private fun setDtcBusy(busy: Boolean)
//   private suspend fun readCodes(e: Elm327)
class ObdViewModel(app: Application) : AndroidViewModel(app) {

    private var elm: Elm327? = null
    private val elmLock = Mutex()

    private val testsState = mutableStateOf<List<TestResult>?>(null)
    var tests: List<TestResult>?
        get() = testsState.value
        private set(v) { testsState.value = v }
    private val testsBusyState = mutableStateOf(false)
    var testsBusy: Boolean
        get() = testsBusyState.value
        private set(v) { testsBusyState.value = v }

    fun clearCodes() {
        // Without an adapter this does nothing and the busy flag is never set.
        val e = elm ?: return
        viewModelScope.launch {
            setDtcBusy(true)
            try {
                // Only the clear command holds the lock; the 1200 ms wait runs outside it, so
                // other adapter calls can proceed during the pause.
                val ok = elmLock.withLock { e.clearDtcs() }
                delay(1200)
                readCodes(e)
                say(str(if (ok) 92 else 93))
            } catch (ex: Exception) {
                say(str(93))
            } finally {
                setDtcBusy(false)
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

}
