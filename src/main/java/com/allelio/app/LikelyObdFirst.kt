/*
 * Sorts FoundDevice entries descending by likelyObd by swapping a and b.
 */
package com.allelio.app

import java.util.Comparator

class LikelyObdFirst : Comparator<FoundDevice> {
    override fun compare(a: FoundDevice, b: FoundDevice): Int =
        compareValues(b.likelyObd, a.likelyObd)
}
