/*
 * Serializable record pairing component and lang strings with five Long counters.
 */
package com.allelio.app.obd

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so decoding accepts input missing any key.
 */
@Serializable
data class FactProblem(
    val component: String = "",
    val n: Long = 0,
    val crash: Long = 0,
    val fire: Long = 0,
    val injured: Long = 0,
    val deaths: Long = 0,
    val lang: String = ""
)
