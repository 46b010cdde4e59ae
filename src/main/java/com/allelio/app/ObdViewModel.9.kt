package com.allelio.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.allelio.app.obd.CarIdent
import com.allelio.app.obd.Diagnosis
import com.allelio.app.obd.DtcDb
import com.allelio.app.obd.Finding

class ObdViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Keyed by PID number, so a PID never received reads as null.
     */
    private val live = mutableStateMapOf<Int, PidValue>()

    var identBusy by mutableStateOf(false)
        private set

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
    fun getFindings(): List<Finding> {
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
            DtcDb.brandOf(vin.ifEmpty { activeCar?.vin }),
        )
    }

}
