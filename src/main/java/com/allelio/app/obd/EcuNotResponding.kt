/*
 * I/O error raised when a control unit gives no reply.
 */
package com.allelio.app.obd

import java.io.IOException

class EcuNotResponding : IOException("ECU not responding")
