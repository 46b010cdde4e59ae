/*
 * Serializable record of a car's performance run; unmeasured timing and speed results default to
 * null.
 */
package com.allelio.app

import kotlinx.serialization.Serializable

@Serializable
data class PerfRun(
    val time: Long,
    val carId: String,
    val t60: Double? = null,
    val t100: Double? = null,
    val t60to100: Double? = null,
    val t400: Double? = null,
    val v400: Double? = null,       // speed at 400 m
)
