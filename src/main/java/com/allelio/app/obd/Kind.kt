package com.allelio.app.obd

/** Категория параметра. */
enum class Kind { RPM, SPEED, TEMP, PERCENT, VOLT, GPS, KPA, DEG, SEC, DIST, LPH }
