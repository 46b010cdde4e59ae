package com.allelio.app

import android.widget.Toast

/** Lit le VIN depuis le véhicule, remplit le champ, et s'il est valide le
 *  retient comme VIN à vérifier. Échec = toast. */
private suspend fun readAndCheckVin(
    vm: ObdViewModel,
    ctx: android.content.Context,
    reading: androidx.compose.runtime.MutableState<Boolean>,
    vin: androidx.compose.runtime.MutableState<String>,
    checked: androidx.compose.runtime.MutableState<String>,
) {
    // try/finally : reading repasse à false même si askVin échoue ou est annulé.
    val got = try {
        vm.askVin()
    } finally {
        reading.value = false
    }
    when {
        // Null and empty results show different messages and leave both fields untouched.
        got == null -> Toast.makeText(ctx, 445, Toast.LENGTH_LONG).show()
        got.isEmpty() -> Toast.makeText(ctx, 446, Toast.LENGTH_LONG).show()
        else -> {
            vin.value = got
            // VIN valide : on le retient comme VIN à vérifier.
            if (vinValid(got)) {
                // An invalid VIN still fills the field but keeps the previous checked VIN.
                checked.value = got
            }
        }
    }
}
