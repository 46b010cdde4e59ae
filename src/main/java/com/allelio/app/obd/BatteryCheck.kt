package com.allelio.app.obd

/* Battery/charging check — pure, WITHOUT saving data. Three steps:
   rest (ignition on, engine off), cranking with the starter (voltage
   sags under load), running (engine started). From the recorded
   voltage/rpm it derives the rest, crank and charge voltages;
   levels — normal / weak / bad. */
object BatteryCheck {
    data class Sample(val tMs: Long, val volts: Double, val rpm: Double?)
    data class Verdict(val rest: Double?, val crank: Double?, val charge: Double?)

    /* rpm > 500 — the engine is already running. Everything BEFORE the first such
       frame is rest and cranking; rest is cut at the first dip
       (more than 0.8 V below the first frame) and we take the median of frames
       with rpm < 200. The minimum before the start is the depth of the sag. */
    fun analyze(samples: List<Sample>): Verdict {
        if (samples.isEmpty()) return Verdict(null, null, null)
        val running = samples.filter { (it.rpm ?: 0.0) > 500.0 }
        val engineStartMs = running.firstOrNull()?.tMs
        // Rest and cranking — frames BEFORE the start; if the engine never started — all frames
        val beforeCrank = if (engineStartMs == null) samples
            else samples.filter { it.tMs < engineStartMs }
        // first dip (start of cranking)
        val firstDip = beforeCrank.indexOfFirst {
            // Index 0 can never match, so firstDip is either -1 (no dip) or a real dip position, and
            // only the frames before it count as rest.
            beforeCrank.first().volts - it.volts > 0.8
        }
        val restSet = (if (firstDip > 0) beforeCrank.take(firstDip) else beforeCrank)
            .filter { (it.rpm ?: 0.0) < 200.0 }
        val rest = restSet.map { it.volts }.sorted()
            .let { if (it.isEmpty()) null else it[it.size / 2] }
        // The sag counts only if it is deeper than 0.8 V below rest
        val sag = beforeCrank.minOfOrNull { it.volts }
        /**
         * For example, rest 12.6 V with a minimum of 10.1 V gives crank 10.1, while a minimum of
         * 12.0 V (a 0.6 V drop) gives null.
         */
        val crank = if (rest != null && sag != null && rest - sag > 0.8) sag else null
        // running: average voltage of frames later than 3 s after the start
        // (the first seconds are skipped); at least three frames are needed
        val charge = engineStartMs?.let { t0 ->
            val after = running.filter { it.tMs > t0 + 3000 }.map { it.volts }
            if (after.size >= 3) after.average() else null
        }
        return Verdict(if (engineStartMs != null && beforeCrank.isEmpty()) null else rest, crank, charge)
    }

    // Step levels: 0 — normal, 1 — weak, 2 — bad, 3 — overcharge.
    fun restLevel(v: Double): Int = when {
        v >= 12.60 -> 0; v >= 12.40 -> 0; v >= 12.00 -> 1; else -> 2
    }
    fun crankLevel(v: Double): Int = when {
        v >= 10.00 -> 0; v >= 9.60 -> 1; else -> 2
    }
    fun chargeLevel(v: Double): Int = when {
        v > 14.90 -> 3; v >= 13.50 -> 0; v >= 13.00 -> 1; else -> 2
    }

}
