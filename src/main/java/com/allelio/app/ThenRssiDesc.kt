/*
 * Wraps a prior comparator: a nonzero result from it wins, and ties sort by rssi descending, so
 * -50 comes before -80.
 */
package com.allelio.app

import java.util.Comparator

class ThenRssiDesc(private val previous: Comparator<FoundDevice>) : Comparator<FoundDevice> {
    override fun compare(a: FoundDevice, b: FoundDevice): Int {
        val p = previous.compare(a, b)
        return if (p != 0) p else compareValues(b.rssi, a.rssi)
    }
}
