/*
 * Holds a section name, a rate and a language as serializable data.
 */
package com.allelio.app.obd

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class MotSection(
    val section: String = "",
    val rate: Double = 0.0,
    val lang: String = ""
)
