/*
 * Bundles settings and six record lists into one value that kotlinx.serialization can encode and
 * decode.
 */
package com.allelio.app

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks any key still succeeds.
 */
@Serializable
data class AppData(
    val settings: Settings = Settings(),
    val cars: List<Car> = emptyList(),
    val trips: List<Trip> = emptyList(),
    val scans: List<ScanRecord> = emptyList(),
    val files: List<SavedFile> = emptyList(),
    val services: List<ServiceItem> = emptyList(),
    val perf: List<PerfRun> = emptyList(),
)
