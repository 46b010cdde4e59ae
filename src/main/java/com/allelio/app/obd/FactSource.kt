/*
 * Serializable name, license and updated strings; each has a default, so decoding may omit any of
 * them.
 */
package com.allelio.app.obd

import kotlinx.serialization.Serializable

@Serializable
data class FactSource(
    val name: String = "",
    val license: String = "",
    val updated: String = ""
)
