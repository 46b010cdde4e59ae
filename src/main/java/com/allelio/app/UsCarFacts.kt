package com.allelio.app

/** Fiche véhicule, région US. */
private suspend fun fetchUsCarFacts(s: CarSpec, y: Int, lang: String): com.allelio.app.obd.CarFactsData =
    com.allelio.app.obd.CarFacts.fetch("us", s.make, s.model, y, lang)
