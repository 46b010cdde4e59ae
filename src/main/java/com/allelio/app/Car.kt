package com.allelio.app

import kotlinx.serialization.Serializable

// ---------- Data ----------

@Serializable
data class Car(
    val id: String,
    val name: String,
    val vin: String = "",
    val spec: CarSpec? = null,
    val odoKm: Int = 0,
    val odoTime: Long = 0L
)
