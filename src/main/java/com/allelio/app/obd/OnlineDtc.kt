/*
 * Holds one code record with text, cause pairs, symptoms, a cost range and metadata, serializable
 * through kotlinx.serialization.
 */
package com.allelio.app.obd

import kotlinx.serialization.Serializable

/**
 * On decoding, fields with defaults may be absent from the input, while code, scope and title are
 * required.
 */
@Serializable
data class OnlineDtc(
    val code: String,            // for example "P0340"
    val scope: String,
    val title: String,
    val descr: String = "",
    val causes: List<Pair<String, String>> = emptyList(),
    val symptoms: List<String> = emptyList(),
    val limp: Boolean = false,
    val costMin: Int = 0,
    val costMax: Int = 0,
    val auto: Boolean = false,
    val lang: String = "",
    val source: String = "",
    val time: Long = 0L
)
