package com.allelio.app.obd

/** Monitor key with its supported and complete flags. */
data class Monitor(val key: String, val supported: Boolean, val complete: Boolean)
