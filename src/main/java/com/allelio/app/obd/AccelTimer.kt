package com.allelio.app.obd

/**
 * Timer for 0-60 / 0-100 km/h, 60→100 km/h and 400 m, triggered by speed.
 * It arms when the car is stopped (< 0.5 km/h), then linearly interpolates,
 * between the two surrounding samples, the moments when the
 * speed crossed 60 and then 100 km/h. Precision therefore depends on the rate
 * of the samples.
 */
class AccelTimer {
    enum class State { WAIT_STOP, ARMED, RUNNING }

    var state = State.WAIT_STOP
        private set
    var elapsed = 0.0        // s since the start
        private set
    var distance = 0.0       // m since the start, by dead reckoning
        private set

    private var lastV = -1.0 // last speed received (km/h); <0 = no sample yet
    private var lastT = 0L
    private var startT = 0L
    private var maxV = 0.0
    private var t60: Double? = null
    private var t100: Double? = null
    private var t400: Double? = null
    private var v400: Double? = null

    /**
     * Past results stay until the next run starts and clears them.
     */
    fun reset() { state = State.WAIT_STOP; lastV = -1.0; elapsed = 0.0; distance = 0.0 }

    data class Result(val t60: Double?, val t100: Double?, val t60to100: Double?, val t400: Double?, val v400: Double?)

    /** Feed with each (speed km/h, timestamp ms). Returns the result
     *  at the end of a run if 60 km/h was reached, otherwise null. */
    fun feed(v: Double, tMs: Long): Result? {
        val pv = lastV
        val pt = lastT
        lastV = v
        lastT = tMs
        /**
         * First sample only records; a moving car must stop before arming.
         */
        if (pv < 0) { if (v < 0.5) state = State.ARMED; return null } // first sample: wait for a stop

        when (state) {
            State.WAIT_STOP -> { if (v < 0.5) state = State.ARMED }
            State.ARMED -> {
                if (v >= 0.5) {
                    // start: interpolate the moment the speed left
                    // ~0 between pv and v — dead reckoning starts from there.
                    val frac = if (v > pv) ((0.5 - pv).coerceAtLeast(0.0)) / (v - pv) else 0.0
                    startT = pt + ((tMs - pt) * frac).toLong()
                    state = State.RUNNING
                    maxV = v; distance = 0.0
                    t60 = null; t100 = null; t400 = null; v400 = null
                    // contribution of the frame in which the speed left 0
                    distance = v / 3.6 * (tMs - startT) / 2000.0
                    elapsed = (tMs - startT) / 1000.0
                    markCrossings(pv, v, pt, tMs)
                }
            }
            State.RUNNING -> {
                // distance by trapezoids between samples (speeds converted to m/s),
                // with the 400 m crossing interpolated
                val dt = (tMs - pt) / 1000.0
                val before = distance
                // 36 and 54 km/h over 0.5 s average 12.5 m/s, adding 6.25 m.
                distance += ((pv + v) / 2.0 / 3.6) * dt
                // Only the first 400 m crossing is recorded.
                if (t400 == null && before < 400.0 && distance >= 400.0) {
                    val f = (400.0 - before) / (distance - before)
                    t400 = (pt - startT) / 1000.0 + dt * f
                    v400 = pv + (v - pv) * f
                }
                elapsed = (tMs - startT) / 1000.0
                markCrossings(pv, v, pt, tMs)
                maxV = maxOf(maxV, v)
                // end of run: 100 and 400 reached, OR a stop, a clear drop
                // in speed, or the time limit exceeded
                val done = (t100 != null && t400 != null) ||
                           v < maxV - 6 || elapsed > 60 || v < 0.5
                if (done) {
                    // Stopping at the end re-arms at once; otherwise the car must stop first.
                    state = if (v < 0.5) State.ARMED else State.WAIT_STOP
                    // Runs never reaching 60 km/h return null; t100 and t400 may be null.
                    val a = t60 ?: return null
                    return Result(a, t100, t100?.let { it - a }, t400, v400)
                }
            }
        }
        return null
    }

    private fun markCrossings(pv: Double, v: Double, pt: Long, t: Long) {
        if (t60 == null) crossAt(pv, v, pt, t, 60.0)?.let { t60 = it }
        if (t100 == null) crossAt(pv, v, pt, t, 100.0)?.let { t100 = it }
    }

    /** Time (s since startT) at which the speed passes the threshold between two
     *  samples, by linear interpolation. null if not crossed. */
    private fun crossAt(pv: Double, v: Double, pt: Long, t: Long, threshold: Double): Double? {
        // Only rising crossings count; pv below threshold keeps v - pv positive.
        if (!(pv < threshold && v >= threshold)) return null
        val fraction = (threshold - pv) / (v - pv)
        return (pt - startT) / 1000.0 + ((t - pt) / 1000.0) * fraction
    }
}
