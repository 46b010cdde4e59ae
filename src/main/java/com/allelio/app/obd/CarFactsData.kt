package com.allelio.app.obd

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input missing any key; empty has no backing
 * field, so it is never serialized.
 */
@Serializable
data class CarFactsData(
    val make: String = "",
    val model: String = "",
    val year: Int = 0,
    val years: List<Int> = emptyList(),
    val mot: FactMot? = null,
    val specs: List<FactSpec> = emptyList(),
    val recalls: List<FactRecall> = emptyList(),
    val tsb: List<FactTsb> = emptyList(),
    val complaints: List<FactProblem> = emptyList(),
    val sources: Map<String, FactSource> = emptyMap(),
    val pending: Int = 0,
    val time: Long = 0L
) {
    /** True when there is no MOT, spec, recall, TSB or complaint data. */
    val empty: Boolean
        get() = mot == null && specs.isEmpty() && recalls.isEmpty() && tsb.isEmpty() && complaints.isEmpty()
}

/** One search hit: a make/model pair the service knows. */
@Serializable
data class CarHit(val make: String = "", val model: String = "")
