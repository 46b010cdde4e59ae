package com.allelio.app.obd

/** Read step. */
data class ReadStep(
    val key: String,
    val state: Int,
    val n: Int = 0,
    val m: Int = 0,
    val text: String = "",
)
