package com.allelio.app

/**
 * The vehicle whose facts are shown.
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
