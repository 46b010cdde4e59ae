package com.allelio.app.obd

import java.io.IOException

/** Raised when an OBD exchange times out. */
class ObdTimeout : IOException("timeout")
