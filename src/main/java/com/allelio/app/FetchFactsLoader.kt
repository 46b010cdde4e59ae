package com.allelio.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.allelio.app.obd.CarFacts
import com.allelio.app.obd.CarFactsData

/** Lädt die Fakten zum gewählten Fahrzeug neu. */
internal class FetchFactsLoader(
    private val lang: String,
    private val region: MutableState<String>,
    private val make: MutableState<String>,
    private val model: MutableState<String>,
    private val year: MutableIntState,
) {
    /**
     * Always passes true as the last argument, unlike ReloadFactsLoader, which passes it only for
     * a positive counter.
     */
    suspend fun load(): CarFactsData =
        CarFacts.fetch(
            region.value, make.value, model.value, year.intValue, lang,
            true,
        )
}
