/*
 * Serializable result of one scan, with stored and pending lists and a MIL flag.
 */
package com.allelio.app

import kotlinx.serialization.Serializable

/**
 * Archive has a default, so encoded data without that field still decodes.
 */
@Serializable
data class ScanRecord(
    val time: Long,
    val carId: String,
    val stored: List<String>,
    val pending: List<String>,
    val milOn: Boolean,
    val archive: List<String> = emptyList()
)
