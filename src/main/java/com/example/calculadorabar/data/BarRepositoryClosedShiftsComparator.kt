/*
 * Orders closed shifts so the most recent close comes first.
 */
package com.example.calculadorabar.data

import java.util.Comparator

internal class BarRepositoryClosedShiftsComparator : Comparator<ShiftRecord> {
    override fun compare(a: ShiftRecord, b: ShiftRecord): Int {
        // A null closeTimestamp counts as 0, so such records sort last.
        return compareValues(b.closeTimestamp ?: 0L, a.closeTimestamp ?: 0L)
    }
}
