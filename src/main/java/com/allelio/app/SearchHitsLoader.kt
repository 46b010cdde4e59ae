package com.allelio.app

import androidx.compose.runtime.MutableState

import com.allelio.app.obd.CarFacts
import com.allelio.app.obd.CarHit

/** Sucht den eingegebenen Text und liefert die Trefferliste. */
internal class SearchHitsLoader(
    private val region: MutableState<String>,
    private val query: MutableState<String>,
) {
    /**
     * Region and query are read when load runs; an empty query is passed on unchanged.
     */
    suspend fun load(): List<CarHit> = CarFacts.search(region.value, query.value)
}
