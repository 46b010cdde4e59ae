package com.allelio.app

import kotlinx.serialization.Serializable

/** Planned maintenance template tied to the car. */
@Serializable
data class ServiceItem(
    val carId: String,
    val kind: String,
    val everyKm: Int,
    val everyMonths: Int,
    val lastKm: Int = -1,
    val lastTime: Long = 0L,
)
