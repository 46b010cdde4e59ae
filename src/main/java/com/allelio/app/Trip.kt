/*
 * Serializable record of one trip's start and end, distance, fuel liters and top speed. The carId
 * default lets data without that field still decode.
 */
package com.allelio.app

import kotlinx.serialization.Serializable

@Serializable data class Trip(val start: Long, val end: Long, val km: Double, val liters: Double, val maxKmh: Double,
                   val carId: String = "")
