package com.allelio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.allelio.app.obd.CarFacts
import com.allelio.app.obd.CarFactsData

/** Liefert die zwischengespeicherten Fakten zum gewählten Fahrzeug. */
internal class CachedFactsLoader(
    private val lang: String,
    private val region: MutableState<String>,
    private val make: MutableState<String>,
    private val model: MutableState<String>,
    private val year: MutableIntState,
) {
    /**
     * Reads the state values when load runs, so each call uses the vehicle selected at that
     * moment.
     */
    suspend fun load(): CarFactsData =
        CarFacts.cached(region.value, make.value, model.value, year.intValue, lang)
}
