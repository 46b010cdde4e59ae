package com.allelio.app

import com.allelio.app.obd.ReadStep

import kotlin.comparisons.compareValues

// Orders read steps by the position of their key in stepOrder.
class StepOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Keys absent from stepOrder get index -1 and sort before listed keys.
        return compareValues(stepOrder.indexOf((a as ReadStep).key), stepOrder.indexOf((b as ReadStep).key))
    }
}
