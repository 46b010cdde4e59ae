/*
 * Holds one test result, checks its value against min and max, and maps mid to a cylinder number.
 */
package com.allelio.app.obd

data class TestResult(val mid: Int, val tid: Int, val uas: Int, val value: Int, val min: Int, val max: Int) {
    private val signed get() = uas >= 128
    /**
     * When uas is 128 or more, 0xFFFF reads as -1.
     */
    private fun s(v: Int) = if (signed) v.toShort().toInt() else v
    val passed: Boolean get() { val lo = s(min); val hi = s(max); val v = s(value); return lo <= v && v <= hi }
    /**
     * mid 0xA2 gives cylinder 1 and 0xAD gives 12; any other mid gives 0.
     */
    val cylinder: Int get() = if (mid in 0xA2..0xAD) mid - 0xA1 else 0
    fun text(raw: Int) = Mode06.format(uas, s(raw))
}
