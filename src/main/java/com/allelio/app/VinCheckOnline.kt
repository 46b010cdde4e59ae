package com.allelio.app

// Identification en ligne du véhicule à partir du VIN retenu pour vérification.
private suspend fun vinCheckOnline(checked: androidx.compose.runtime.MutableState<String>): CarSpec {
    // The VIN is read once, at call time, for the lookup.
    val vin = checked.value
    return com.allelio.app.obd.CarIdent.online(vin)
}
