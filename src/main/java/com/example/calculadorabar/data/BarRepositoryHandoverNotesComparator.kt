/*
 * Sorts handover notes so the newest timestamp comes first.
 */
package com.example.calculadorabar.data

import java.util.Comparator

internal class BarRepositoryHandoverNotesComparator : Comparator<BarHandoverNote> {
    override fun compare(a: BarHandoverNote, b: BarHandoverNote): Int {
        // b is compared before a to reverse the ascending order.
        return compareValues(b.timestamp, a.timestamp)
    }
}
