package com.allelio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.allelio.app.obd.CarIdent
import com.allelio.app.obd.DtcDb
import com.allelio.app.obd.Elm327
import com.allelio.app.obd.ObdTimeout
import com.allelio.app.obd.ReadStep
import com.allelio.app.obd.Readiness
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ObdViewModel(application: Application) : AndroidViewModel(application) {
    private val elmLock = Mutex()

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
        // Newest record goes first.
        update { it.copy(history = listOf(rec) + it.history) }
        loadOnline()
    }
}
