/*
 * Decoded trouble code with title, severity, causes and optional brand.
 */
package com.allelio.app.obd

data class DtcInfo(val code: String, val title: String, val severity: Int, val causes: String, val known: Boolean,
                   val brand: String = "")
