/*
 * Turns current and archived trouble codes plus live rpm, battery voltage and coolant readings
 * into a ranked list of findings. Each code is tested against every fault group in turn. If the
 * brand's table lists the code, that table alone decides its group; otherwise the code is split
 * into its letter and hex number and checked against the group's ranges. A group with current
 * codes, or with an out-of-range reading, gets its own level; a group with only archived codes
 * gets level 1 and is marked past. Current codes from limp groups are also pooled into one level-3
 * "limp" finding.
 */
package com.allelio.app.obd

object Diagnosis {
    // Fault families used for the diagnosis (e.g. "pedal" = throttle system).
    // limp → the current codes of this family are also gathered into one "limp" finding at the top.
    private class Group(val key: String, val level: Int, val limp: Boolean,
                        val match: (Char, Int) -> Boolean)
    /**
     * Accepts only 'P' codes whose number lies in any of the ranges; a one-value range such as
     * 0x2291..0x2291 matches exactly one code.
     */
    private fun mr(vararg r: IntRange): (Char, Int) -> Boolean =
        { t, n -> t == 'P' && r.any { n in it } }

    private val groups = listOf(
        Group("pedal", 3, true, mr(0x2120..0x2139, 0x0220..0x0229)),
        Group("speed", 3, true) { t, n ->
            t == 'C' || (t == 'P' && n in 0x0500..0x0503) || (t == 'U' && n in listOf(0x0121,0x0122,0x0126,0x0129,0x0415,0x0416,0x0428))
        },
        Group("fuel", 3, true, mr(0x0087..0x0094, 0x0190..0x0194, 0x0251..0x0254, 0x2291..0x2291, 0x0627..0x0629, 0x0230..0x0232)),
        Group("boost", 2, true, mr(0x0033..0x0035, 0x0045..0x0049, 0x0234..0x0238, 0x0243..0x0249, 0x0299..0x0299, 0x2261..0x2263, 0x2562..0x2564)),
        Group("air", 2, true, mr(0x0068..0x0068, 0x0100..0x0109, 0x0120..0x0124, 0x0638..0x0638, 0x2100..0x2119)),
        Group("egr", 2, true, mr(0x0400..0x0409, 0x0486..0x0489, 0x2413..0x2413)),
        Group("injector", 3, true, mr(0x0200..0x0212, 0x0261..0x0296, 0x0611..0x0611, 0x062D..0x062D, 0x2146..0x2155)),
        Group("misfire", 3, false, mr(0x0300..0x0312)),
        Group("mixture", 2, false, mr(0x0170..0x0175)),
        Group("exhaust", 2, false, mr(0x0130..0x0167, 0x0420..0x0439, 0x0470..0x0479, 0x0544..0x0549, 0x2002..0x2003, 0x242F..0x242F,
            0x244A..0x244B, 0x2452..0x2463, 0x2200..0x2209, 0x20EE..0x20EE, 0x2047..0x2084)),
        Group("glow", 2, false, mr(0x0380..0x0384, 0x0540..0x0543, 0x0670..0x0684)),
        Group("cooling", 2, false, mr(0x0115..0x0119, 0x0125..0x0128, 0x0217..0x0217, 0x0480..0x0485, 0x2181..0x2181)),
        Group("sensor", 2, false, mr(0x0110..0x0114, 0x0195..0x0199, 0x0335..0x0349, 0x0365..0x0369, 0x0390..0x0394, 0x0520..0x0524)),
        Group("power", 2, false, mr(0x0560..0x0563, 0x0620..0x0622)),
        Group("gearbox", 2, false, mr(0x0700..0x0899, 0x2700..0x2799)),
        Group("can", 2, false) { t, n -> t == 'U' && n in 0x0001..0x03FF }
    )

    /**
     * The four characters after the letter are read as hex, so "P0301" gives ('P', 0x0301); any
     * other length or a non-hex tail yields null, and such codes match no group.
     */
    private fun parse(code: String): Pair<Char, Int>? {
        if (code.length != 5) return null
        val n = code.substring(1).toIntOrNull(16) ?: return null
        return code[0] to n
    }

    // Maker-specific codes. If the maker is known, they are looked up BEFORE the generic groups.
    private val makerCodes: Map<String, Map<String, String>> = mapOf(
        "mercedes" to mapOf(
            "P1222" to "pedal",
            "P1234" to "pedal",
            "P2330" to "speed",
            "P2333" to "speed",
            "P1237" to "speed"
        )
    )

    fun analyze(
        current: List<String>, archive: List<String>,
        rpm: Double?, voltage: Double?, coolant: Double?,
        brand: String? = null
    ): List<Finding> {
        val out = ArrayList<Finding>()
        val limpCodes = LinkedHashSet<String>()

        fun hit(g: Group, c: String): Boolean {
            // A brand-table entry returns early, so such a code can only land in the named group
            // and never reaches the generic ranges; a null or unlisted brand skips this step.
            makerCodes[brand]?.get(c)?.let { return it == g.key }
            val (t, n) = parse(c) ?: return false
            return g.match(t, n)
        }

        for (g in groups) {
            val cur = current.filter { hit(g, it) }
            // Archived codes already found as current for this group are left out, so a code
            // appears only once in the finding.
            val arc = archive.filter { it !in cur && hit(g, it) }
            var extra = false
            if (g.key == "power") {
                // Voltage outside 12.8–15.2 V while the engine is running
                if (rpm != null && rpm > 500 && voltage != null)
                    // For example, rpm 800 with 12.5 V flags a power fault even with no codes;
                    // with rpm missing or at most 500, voltage is not checked.
                    if (voltage < 12.8 || voltage > 15.2) extra = true
            }
            if (g.key == "cooling") {
                if (coolant != null && coolant >= 110) extra = true
            }
            // neither codes nor a condition — skip
            if (cur.isEmpty() && arc.isEmpty() && !extra) continue
            if (g.limp && cur.isNotEmpty()) limpCodes.addAll(cur)
            // For example, coolant at 112 with no codes gives a level-2 cooling finding that is
            // not past and has an empty code list.
            val past = cur.isEmpty() && !extra
            out.add(Finding(g.key, if (past) 1 else g.level, cur + arc, past))
        }
        if (limpCodes.isNotEmpty())
            // Index 0 matters because the stable sort keeps "limp" ahead of other current level-3
            // findings.
            out.add(0, Finding("limp", 3, limpCodes.toList(), false))
        // Findings that are not past come first, since false sorts before true.
        return out.sortedWith(compareBy<Finding> { it.past }.thenByDescending { it.level })
    }
}
