package com.allelio.app.obd

/**
 * Chrono 0-60 / 0-100 km/h, 60→100 km/h et 400 m, déclenché par la vitesse.
 * On arme quand la voiture est à l'arrêt (< 0.5 km/h), puis on interpole
 * linéairement, entre les deux mesures encadrantes, les instants où la
 * vitesse a franchi 60 puis 100 km/h. La précision dépend donc de la cadence
 * des mesures.
 */
class AccelTimer {
    enum class State { WAIT_STOP, ARMED, RUNNING }

    var state = State.WAIT_STOP
        private set
    var elapsed = 0.0        // s depuis le départ
        private set
    var distance = 0.0       // m depuis le départ, par dead-reckoning
        private set

    private var lastV = -1.0 // dernière vitesse reçue (km/h) ; <0 = pas encore de mesure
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

    /** Nourrir avec chaque (vitesse km/h, horodatage ms). Renvoie le résultat
     *  en fin de run si 60 km/h a été atteint, sinon null. */
    fun feed(v: Double, tMs: Long): Result? {
        val pv = lastV
        val pt = lastT
        lastV = v
        lastT = tMs
        /**
         * First sample only records; a moving car must stop before arming.
         */
        if (pv < 0) { if (v < 0.5) state = State.ARMED; return null } // première mesure : on attend l'arrêt

        when (state) {
            State.WAIT_STOP -> { if (v < 0.5) state = State.ARMED }
            State.ARMED -> {
                if (v >= 0.5) {
                    // départ : interpoler l'instant où la vitesse a quitté
                    // ~0 entre pv et v — le dead-reckoning part de là.
                    val frac = if (v > pv) ((0.5 - pv).coerceAtLeast(0.0)) / (v - pv) else 0.0
                    startT = pt + ((tMs - pt) * frac).toLong()
                    state = State.RUNNING
                    maxV = v; distance = 0.0
                    t60 = null; t100 = null; t400 = null; v400 = null
                    // contribution de la trame où la vitesse a quitté 0
                    distance = v / 3.6 * (tMs - startT) / 2000.0
                    elapsed = (tMs - startT) / 1000.0
                    markCrossings(pv, v, pt, tMs)
                }
            }
            State.RUNNING -> {
                // distance par trapèzes entre mesures (v courante en m/s),
                // avec passage du 400 m interpolé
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
                // fin de run : 100 et 400 atteints, OU arrêt, chute de vitesse
                // nette, ou délai dépassé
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

    /** Temps (s depuis startT) où la vitesse passe le seuil entre deux
     *  mesures, par interpolation linéaire. null si pas franchi. */
    private fun crossAt(pv: Double, v: Double, pt: Long, t: Long, threshold: Double): Double? {
        // Only rising crossings count; pv below threshold keeps v - pv positive.
        if (!(pv < threshold && v >= threshold)) return null
        val fraction = (threshold - pv) / (v - pv)
        return (pt - startT) / 1000.0 + ((t - pt) / 1000.0) * fraction
    }
}
