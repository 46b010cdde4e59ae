/*
 * Control unit address, kind and its count of supported PIDs.
 */
package com.allelio.app.obd

data class Ecu(val addr: String, val kind: String, val pids: Int)
