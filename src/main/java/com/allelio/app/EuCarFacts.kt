package com.allelio.app

/** Fiche véhicule, région UE. */
private suspend fun fetchEuCarFacts(s: CarSpec, y: Int, lang: String): com.allelio.app.obd.CarFactsData =
    com.allelio.app.obd.CarFacts.fetch("eu", s.make, s.model, y, lang)
