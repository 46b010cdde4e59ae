/*
 * Serializable engine record whose defaults let input missing any key still decode.
 */
package com.allelio.app.obd

import kotlinx.serialization.Serializable

@Serializable
data class MotEngine(
    val fuel: String = "",
    val cc: Int = 0,
    val share: Double = 0.0
)
