package com.allelio.app.obd

import androidx.annotation.StringRes

/** Описание PID режима 01: имя, единица, группа, шкала и декодер значения. */
class Pid(
    val code: Int,                   // байт кода (01XX)
    @StringRes val name: Int,
    val kind: Kind,                   // единица измерения
    val group: PidGroup,
    val min: Double,                  // диапазон по формуле (шкала)
    val max: Double,
    /** Нормальный диапазон значения. */
    val normal: ClosedFloatingPointRange<Double>? = null,
    val decimals: Int = 0,
    val decode: (IntArray) -> Double,
) {
    /** Строка запроса режима 01, например «0C». */
    val hex: String get() = "%02X".format(code)
}
