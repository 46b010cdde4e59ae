package com.allelio.app.obd

/** Readiness status (mode 01 PID 01). */
data class Readiness(
    val milOn: Boolean,           // warning lamp (MIL) is on
    val dtcCount: Int,            // number of fault codes
    val compression: Boolean,     // diesel: compression ignition
    val monitors: List<Monitor>,  // list of monitors
)
