/*
 * Chains after another comparator: its nonzero result decides, and ties fall to bonded, compared
 * descending because a and b are swapped.
 */
package com.allelio.app

import java.util.Comparator

class ThenBondedDesc(private val previous: Comparator<FoundDevice>) : Comparator<FoundDevice> {
    override fun compare(a: FoundDevice, b: FoundDevice): Int {
        val p = previous.compare(a, b)
        return if (p != 0) p else compareValues(b.bonded, a.bonded)
    }
}
