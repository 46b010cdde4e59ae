package com.allelio.app

import com.allelio.app.obd.CarIdent

/**
 * Hands v to CarIdent.online as is, with no checks here.
 */
fun readCarSpecOnline(v: String): CarSpec? = CarIdent.online(v)
