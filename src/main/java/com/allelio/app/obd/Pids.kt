/*
 * Holds a fixed catalogue of mode 01 PIDs, each with its range and a decoder that turns answer
 * data bytes into a value. The catalogue is indexed by code for lookup. dataLen tells a caller how
 * many data bytes to expect for a PID, using a separate set of two-byte codes. The top-level
 * helpers read bytes for the decoders. A missing byte counts as 0, so a short answer decodes to a
 * low value instead of throwing.
 */
package com.allelio.app.obd

import com.allelio.app.R

/** Full catalogue of mode 01 PIDs. */
object Pids {
    /**
     * Decoders get only the data bytes. RPM bytes 0x1A 0xF8 give b2 = 26·256+248 = 6904, and
     * 6904/4 = 1726 rpm. Coolant byte 0x7B (123) gives 123−40 = 83 °C. Percent PIDs scale in
     * doubles, so byte 128 gives 50.2 %, not a truncated 50. Fuel-trim byte 128 gives 0 %, 0 gives
     * −100 % and 255 gives 99.2 %, which matches the declared min and max.
     */
    val all: List<Pid> = listOf(
        // ---- Engine / motion ----
        Pid(0x0C, R.string.pid_rpm, Kind.RPM, PidGroup.ENGINE, 0.0, 8000.0) { d -> b2(d) / 4.0 },
        Pid(0x0D, R.string.pid_speed, Kind.SPEED, PidGroup.ENGINE, 0.0, 255.0) { d -> b(d) },
        Pid(0x05, R.string.pid_coolant, Kind.TEMP, PidGroup.ENGINE, -40.0, 215.0, normal = -40.0..105.0) { d -> b(d) - 40 },
        Pid(0x04, R.string.pid_load, Kind.PERCENT, PidGroup.ENGINE, 0.0, 100.0) { d -> b(d) * 100 / 255 },
        Pid(0x0E, R.string.pid_timing, Kind.DEG, PidGroup.ENGINE, -64.0, 64.0, decimals = 1) { d -> b(d) / 2.0 - 64 },
        Pid(0x5C, R.string.pid_oil_temp, Kind.TEMP, PidGroup.ENGINE, -40.0, 215.0, normal = -40.0..130.0) { d -> b(d) - 40 },
        Pid(0x1F, R.string.pid_runtime, Kind.SEC, PidGroup.ENGINE, 0.0, 65535.0) { d -> b2(d) },
        // ---- Fuel ----
        Pid(0x06, R.string.pid_stft1, Kind.PERCENT, PidGroup.FUEL, -100.0, 99.2, normal = -10.0..10.0, decimals = 1) { d -> fuelTrim(d) },
        Pid(0x07, R.string.pid_ltft1, Kind.PERCENT, PidGroup.FUEL, -100.0, 99.2, normal = -10.0..10.0, decimals = 1) { d -> fuelTrim(d) },
        Pid(0x08, R.string.pid_stft2, Kind.PERCENT, PidGroup.FUEL, -100.0, 99.2, normal = -10.0..10.0, decimals = 1) { d -> fuelTrim(d) },
        Pid(0x09, R.string.pid_ltft2, Kind.PERCENT, PidGroup.FUEL, -100.0, 99.2, normal = -10.0..10.0, decimals = 1) { d -> fuelTrim(d) },
        Pid(0x0A, R.string.pid_fuel_pressure, Kind.KPA, PidGroup.FUEL, 0.0, 765.0) { d -> b(d) * 3 },
        Pid(0x2F, R.string.pid_fuel_level, Kind.PERCENT, PidGroup.FUEL, 0.0, 100.0) { d -> b(d) * 100 / 255 },
        Pid(0x5E, R.string.pid_fuel_rate, Kind.LPH, PidGroup.FUEL, 0.0, 3277.0, decimals = 1) { d -> b2(d) / 20.0 },
        // ---- Air ----
        Pid(0x10, R.string.pid_maf, Kind.GPS, PidGroup.AIR, 0.0, 655.0, decimals = 1) { d -> b2(d) / 100.0 },
        Pid(0x11, R.string.pid_throttle, Kind.PERCENT, PidGroup.AIR, 0.0, 100.0) { d -> b(d) * 100 / 255 },
        Pid(0x0B, R.string.pid_map, Kind.KPA, PidGroup.AIR, 0.0, 255.0) { d -> b(d) },
        Pid(0x0F, R.string.pid_iat, Kind.TEMP, PidGroup.AIR, -40.0, 215.0) { d -> b(d) - 40 },
        Pid(0x33, R.string.pid_baro, Kind.KPA, PidGroup.AIR, 0.0, 255.0) { d -> b(d) },
        Pid(0x46, R.string.pid_ambient, Kind.TEMP, PidGroup.AIR, -40.0, 215.0) { d -> b(d) - 40 },
        // ---- Exhaust / λ ----
        Pid(0x14, R.string.pid_o2_b1s1, Kind.VOLT, PidGroup.EXHAUST, 0.0, 1.275, decimals = 2) { d -> b(d) / 200.0 },
        Pid(0x15, R.string.pid_o2_b1s2, Kind.VOLT, PidGroup.EXHAUST, 0.0, 1.275, decimals = 2) { d -> b(d) / 200.0 },
        Pid(0x3C, R.string.pid_cat_temp, Kind.TEMP, PidGroup.EXHAUST, -40.0, 6513.0) { d -> b2(d) / 10.0 - 40 },
        // ---- Other ----
        Pid(0x42, R.string.pid_module_voltage, Kind.VOLT, PidGroup.OTHER, 0.0, 65.5, normal = 11.8..15.0, decimals = 1) { d -> b2(d) / 1000.0 },
        Pid(0x21, R.string.pid_dist_mil, Kind.DIST, PidGroup.OTHER, 0.0, 65535.0) { d -> b2(d) },
        Pid(0x31, R.string.pid_dist_clear, Kind.DIST, PidGroup.OTHER, 0.0, 65535.0) { d -> b2(d) },
    )

    /**
     * Every code in the catalogue appears once. If codes were duplicated, associateBy would keep
     * the last entry.
     */
    private val byCode = all.associateBy { it.code }

    /** PIDs with a two-byte value. */
    private val twoBytes = setOf(0x0C, 0x10, 0x14, 0x15, 0x1F, 0x21, 0x31, 0x3C, 0x42, 0x5E)

    /**
     * Returns null for any code not in the catalogue.
     */
    fun get(code: Int): Pid? = byCode[code]

    /** How many data bytes a PID answer carries (without the mode/PID echo); null if unknown. */
    fun dataLen(code: Int): Int? = when {
        // The two-byte set is checked first. Each of its codes is also in the catalogue, so this
        // order decides between 2 and 1. For example, 0x0C gives 2, 0x0D gives 1, and an
        // uncatalogued code such as 0x00 gives null.
        code in twoBytes -> 2
        byCode.containsKey(code) -> 1
        else -> null
    }
}

/** First data byte of the answer (0 if missing). */
internal fun b(d: IntArray): Double = (if (0 < d.size) d[0] else 0).toDouble()

/** Two data bytes, most significant first. */
internal fun b2(d: IntArray): Double = (((if (0 < d.size) d[0] else 0) * 256) + (if (1 < d.size) d[1] else 0)).toDouble()

/** Fuel trim in %: (A−128)·100/128. */
internal fun fuelTrim(d: IntArray): Double = (b(d) - 128) * 100.0 / 128.0
