package com.allelio.app

import com.allelio.app.obd.CarIdent

/**
 * Hands vin to CarIdent.online as is, with no checks here.
 */
fun readCarSpecOnline(vin: String): CarSpec? = CarIdent.online(vin)
