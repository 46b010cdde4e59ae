package com.allelio.app

/** Current PID reading plus its recent history. */
data class PidValue(val value: Double, val history: List<Float>)
