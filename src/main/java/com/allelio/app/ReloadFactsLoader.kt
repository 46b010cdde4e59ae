package com.allelio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.allelio.app.obd.CarFacts
import com.allelio.app.obd.CarFactsData

/** Lädt die Fakten zum gewählten Fahrzeug; ein positiver `reload`-Zähler erzwingt das Neuladen. */
internal class ReloadFactsLoader(
    private val lang: String,
    private val region: MutableState<String>,
    private val make: MutableState<String>,
    private val model: MutableState<String>,
    private val year: MutableIntState,
    private val reload: MutableIntState,
) {
    /**
     * A counter of zero or below passes false, any positive value passes true; it is read when
     * load runs.
     */
    suspend fun load(): CarFactsData =
        CarFacts.fetch(
            region.value, make.value, model.value, year.intValue, lang,
            reload.intValue > 0,
        )
}
