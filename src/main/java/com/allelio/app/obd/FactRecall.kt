package com.allelio.app.obd

import kotlinx.serialization.Serializable

// A single vehicle recall record; every field defaults so partial payloads still decode.
@Serializable
data class FactRecall(
    val id: String = "",
    val date: String = "",
    val component: String = "",
    val units: Long = 0,
    val defect: String = "",
    val consequence: String = "",
    val remedy: String = "",
    val do_not_drive: Boolean = false,
    val park_outside: Boolean = false,
    val lang: String = "",
    val src: String = ""
)
