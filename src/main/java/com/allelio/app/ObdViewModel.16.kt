package com.allelio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class ObdViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The added car also becomes the active car.
     */
    private fun addCarLambda1(car: Car, d: AppData) =
        d.copy(settings = d.settings.copy(activeCarId = car.id), cars = d.cars + car)


    private fun deleteCarLambda0(id: String, d: AppData): AppData {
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
    private fun saveTripLambda0(keep: Boolean, trip: Trip, start: Long, d: AppData) =
        d.copy(trips = (if (keep) (d.trips.filterNot { it.start == start } + trip) else d.trips.filterNot { it.start == start }).takeLast(500))


    /**
     * Only the newest 100 scans are kept; the oldest are dropped first.
     */
    private fun readCodesLambda14(rec: ScanRecord, it: AppData) =
        it.copy(scans = (it.scans + rec).takeLast(100))


    private fun readIdentLambda8(id: String, spec: CarSpec, d: AppData) =
        d.copy(cars = d.cars.map { c -> if (c.id == id) c.copy(spec = spec) else c })

    // --- Acceleration runs -------------------------------------------------------
    private fun feedAccelLambda0(run: PerfRun, it: AppData) =
        it.copy(perf = (it.perf + run).takeLast(100))


    /**
     * Only runs of the active car are cleared.
     */
    private fun clearPerfLambda0(viewModel: ObdViewModel, d: AppData) =
        d.copy(perf = d.perf.filter { it.carId != viewModel.settings.activeCarId })


    private fun setOdometerLambda0(id: String, km: Int, d: AppData) =
        d.copy(cars = d.cars.map { if (it.id == id) it.copy(odometer = km, lastUpdated = System.currentTimeMillis()) else it })


    /**
     * Replaces any item with the same car and kind, so each pair keeps at most one entry, and the
     * new one moves to the end.
     */
    private fun putServiceLambda0(s: ServiceItem, d: AppData) =
        d.copy(services = d.services.filterNot { it.carId == s.carId && it.kind == s.kind } + s)

    // --- Saved files ---------------------------------------------------------------
    private fun removeFileLambda0(f: SavedFile, it: AppData) =
        it.copy(files = it.files - f)

    data class Alarm(val key: String, val text: String)

    enum class BattPhase { IDLE, CRANK, RUNNING, DONE }
}
