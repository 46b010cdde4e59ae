/*
 * Serializable id, summary and lang strings; each has a default, so decoding may omit any of them.
 */
package com.allelio.app.obd

import kotlinx.serialization.Serializable

@Serializable
data class FactTsb(
    val id: String = "",
    val summary: String = "",
    val lang: String = ""
)
