/*
 * Serializable record of one year's test counts and fail rates, with nested engine, section and
 * defect lists.
 */
package com.allelio.app.obd

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as zero or an empty list.
 */
@Serializable
data class FactMot(
    val year: Int = 0,
    val tests: Long = 0L,
    val fail_rate: Double = 0.0,
    val avg_fail_rate: Double = 0.0,
    val km_avg: Int = 0,
    val km_avg_age: Int = 0,
    val engines: List<MotEngine> = emptyList(),
    val sections: List<MotSection> = emptyList(),
    val defects: List<MotDefect> = emptyList()
)
