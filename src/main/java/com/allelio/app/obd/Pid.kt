package com.allelio.app.obd

import androidx.annotation.StringRes

/** Mode 01 PID description: name, unit, group, scale and value decoder. */
class Pid(
    val code: Int,                   // code byte (01XX)
    @StringRes val name: Int,
    val kind: Kind,                   // unit of measure
    val group: PidGroup,
    val min: Double,                  // range given by the formula (scale)
    val max: Double,
    /** Normal value range. */
    val normal: ClosedFloatingPointRange<Double>? = null,
    val decimals: Int = 0,
    val decode: (IntArray) -> Double,
) {
    /** Mode 01 request string, e.g. "0C". */
    val hex: String get() = "%02X".format(code)
}
