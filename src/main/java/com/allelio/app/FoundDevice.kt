package com.allelio.app

/** A device found during discovery or taken from the bonded list. */
data class FoundDevice(
    val name: String,
    val address: String,
    val kind: DevKind,
    val bonded: Boolean = false,
    val rssi: Int = 0,
) {
    /** True when the name looks like an OBD2 adapter. */
    val likelyObd: Boolean
        get() {
            // Uppercasing makes the match case-insensitive; each token is a substring test, so
            // short tokens like "CAR" match many names.
            val n = name.uppercase()
            return listOf("OBD", "ELM", "V-LINK", "VLINK", "VGATE", "ICAR", "KONNWEI", "KW9",
                "CAR", "SCAN", "V-GATE", "OBDII", "VEEPEAK", "BAFX", "LELINK", "VIECAR",
                "CARISTA", "THINKCAR").any { n.contains(it) }
        }
}
