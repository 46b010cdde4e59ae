package com.allelio.app

/**
 * Das Fahrzeug, zu dem die Fakten angezeigt werden.
 */
object CarFactsTarget {
    /**
     * Plain mutable fields shared process-wide, not Compose state, so changing them does not
     * trigger recomposition.
     */
    var make = ""
    var model = ""
    var year = 0
}
