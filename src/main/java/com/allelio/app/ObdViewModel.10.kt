package com.allelio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.allelio.app.obd.CarIdent
import com.allelio.app.obd.Elm327
import com.allelio.app.obd.ObdTimeout
import com.allelio.app.obd.ReadStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ObdViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Each adapter command holds the lock only for itself, so other callers can interleave between
     * the reads below.
     */
    private val elmLock = Mutex()

    // Reads VIN and ECU identification, stores the spec on the active car and, for a full VIN,
    // starts a background lookup whose result is merged into that car.
    private suspend fun readIdent(e: Elm327, forceOnline: Boolean) {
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
            if (!e.isCan()) {
                step(
                    if (kwpPart == null) ReadStep("part", -1, 0, 0, null)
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
                if (ids.isEmpty()) ReadStep("cal", -1, 0, 0, null) else ReadStep(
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
            update { readIdentLambda8(id, spec, it) }
            // The online lookup runs only for a 17-character VIN outside demo mode, and only when
            // forced or when the stored spec is not already online.
            if (vin.length == 17 && !isDemo && (forceOnline || old == null || !old.online)) {
                val v = vin
                viewModelScope.launch {
                    val fill = withContext(Dispatchers.IO) {
                        readIdentOnlineSpec(v) ?: return@withContext null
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

}
