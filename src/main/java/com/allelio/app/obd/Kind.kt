package com.allelio.app.obd

/** Parameter category. */
enum class Kind { RPM, SPEED, TEMP, PERCENT, VOLT, GPS, KPA, DEG, SEC, DIST, LPH }
