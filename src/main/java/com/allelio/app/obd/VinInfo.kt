/*
 * Finds a maker name from the leading characters of a VIN, and for Mercedes-Benz adds a model
 * series looked up by characters 4 to 6. name calls make first and appends the series only when
 * that code is in the table.
 */
package com.allelio.app.obd

object VinInfo {
    /**
     * The sort puts longer prefixes first, so firstOrNull in make checks every three-character
     * prefix before the two-character ones, and a longer match wins over a shorter one.
     */
    private val makes: List<Pair<String, String>> = listOf(
        "WDB" to "Mercedes-Benz", "WDD" to "Mercedes-Benz", "WDC" to "Mercedes-Benz",
        "WDF" to "Mercedes-Benz", "W1K" to "Mercedes-Benz", "W1N" to "Mercedes-Benz",
        "W1V" to "Mercedes-Benz", "W1W" to "Mercedes-Benz", "VSA" to "Mercedes-Benz",
        "4JG" to "Mercedes-Benz",
        "WBA" to "BMW", "WBS" to "BMW", "WBY" to "BMW", "4US" to "BMW", "5UX" to "BMW",
        "WVW" to "Volkswagen", "WV1" to "Volkswagen", "WV2" to "Volkswagen",
        "WVG" to "Volkswagen", "3VW" to "Volkswagen", "9BW" to "Volkswagen",
        "WAU" to "Audi", "WA1" to "Audi", "TRU" to "Audi",
        "TMB" to "Škoda", "VSS" to "SEAT", "W0L" to "Opel", "W0V" to "Opel",
        "VF1" to "Renault", "VF3" to "Peugeot", "VF7" to "Citroën", "UU1" to "Dacia",
        "ZFA" to "Fiat", "ZAR" to "Alfa Romeo", "YV1" to "Volvo",
        "SAL" to "Land Rover", "SAJ" to "Jaguar", "XTA" to "Lada",
        "KMH" to "Hyundai", "TMA" to "Hyundai", "5NP" to "Hyundai",
        "KNA" to "Kia", "KND" to "Kia", "U5Y" to "Kia",
        "JT" to "Toyota", "SB1" to "Toyota", "VNK" to "Toyota", "4T" to "Toyota", "5T" to "Toyota",
        "JH" to "Honda", "1HG" to "Honda", "SHH" to "Honda",
        "JN" to "Nissan", "SJN" to "Nissan", "VSK" to "Nissan", "JM" to "Mazda",
        "JA" to "Mitsubishi", "JS" to "Suzuki", "JF" to "Subaru",
        "WF0" to "Ford", "1F" to "Ford", "2F" to "Ford", "3F" to "Ford",
        "1G" to "Chevrolet", "KL" to "Chevrolet"
    ).sortedByDescending { it.first.length }

    // Mercedes model by VIN characters 4-6
    private val mercedes = mapOf(
        "639" to "Vito / Viano (W639)", "447" to "Vito / V-Class (W447)",
        "906" to "Sprinter (W906)", "907" to "Sprinter (W907)", "910" to "Sprinter (W910)",
        "203" to "C-Class (W203)", "204" to "C-Class (W204)", "205" to "C-Class (W205)",
        "211" to "E-Class (W211)", "212" to "E-Class (W212)", "213" to "E-Class (W213)",
        "221" to "S-Class (W221)", "222" to "S-Class (W222)",
        "164" to "ML (W164)", "166" to "ML / GLE (W166)",
        "169" to "A-Class (W169)", "245" to "B-Class (W245)",
        "251" to "R-Class (W251)", "204X" to "GLK (X204)",
        "463" to "G-Class (W463)"
    )

    /**
     * Returns null for a null VIN or one shorter than 3 characters. Because the VIN is upper-cased
     * first, a lowercase VIN matches too.
     */
    fun make(vin: String?): String? {
        if (vin == null || vin.length < 3) return null
        val v = vin.uppercase()
        return makes.firstOrNull { v.startsWith(it.first) }?.second
    }

    /**
     * Returns null when make does, the make alone when no series code matches, and otherwise the
     * make followed by the series.
     */
    fun name(vin: String?): String? {
        val mk = make(vin) ?: return null
        // vin!! cannot fail here, because make returns non-null only for a non-null VIN.
        if (mk == "Mercedes-Benz" && vin!!.length >= 6) {
            // WDC is the off-road/SUV WMI, so its series looks up the "X" body first (GLK = X204).
            val code = vin.substring(3, 6).let { if (vin.startsWith("WDC", true) && mercedes.containsKey(it + "X")) it + "X" else it }
            // For example, a VIN starting WDC with 204 as its series characters finds "204X" and
            // gives "Mercedes-Benz GLK (X204)", while WDD with 204 gives "Mercedes-Benz C-Class
            // (W204)".
            mercedes[code]?.let { return "$mk $it" }
        }
        return mk
    }
}
