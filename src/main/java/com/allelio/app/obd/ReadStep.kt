package com.allelio.app.obd

/** Read step. */
data class ReadStep(
    val key: String,
    val state: Int,
    val count: Int = 0,
    val archived: Int = 0,
    val text: String = "",
)
