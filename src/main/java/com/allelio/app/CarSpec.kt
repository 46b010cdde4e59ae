/*
 * Holds one car's descriptive specs plus its ECU, calibration and OBD standard identifiers as a
 * single serializable record, with every text field stored as a plain string.
 */
package com.allelio.app

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx serialization treats each key as optional when decoding
 * and an instance can be built from partial data.
 */
@Serializable
data class CarSpec(
    val make:         String  = "",
    val model:        String  = "",
    val year:         String  = "",
    val engine:       String  = "",
    val displacement: String  = "",
    val fuel:         String  = "",
    val power:        String  = "",
    val body:         String  = "",
    val wheelbase:    String  = "",
    val drive:        String  = "",
    val gearbox:      String  = "",
    val country:      String  = "",
    val ecuName:      String  = "",   // "Bosch MED17.1.6", "Denso EDC17C49" …
    val ecuPart:      String  = "",   // partnumber
    val calibration:  String  = "",   // its own firmware
    val obdStd:       String  = "",   // JOBD91 / SPKWP01 …
    val online:       Boolean = false,
    val time:         Long    = 0L
)
