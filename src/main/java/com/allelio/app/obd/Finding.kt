package com.allelio.app.obd

/** Finding: key, level, codes and a flag for past codes. */
data class Finding(val key: String, val level: Int, val codes: List<String>, val past: Boolean)
