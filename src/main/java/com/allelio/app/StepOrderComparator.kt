package com.allelio.app

import com.allelio.app.obd.ReadStep

import kotlin.comparisons.compareValues

// Orders read steps by the position of their key in stepOrder.
class StepOrderComparator : Comparator<ReadStep> {
    override fun compare(a: ReadStep, b: ReadStep): Int {
        // Keys absent from stepOrder get index -1 and sort before listed keys.
        return compareValues(stepOrder.indexOf(a.key), stepOrder.indexOf(b.key))
    }
}
