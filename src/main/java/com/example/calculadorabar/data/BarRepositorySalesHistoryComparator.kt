/*
 * Sorts sale records so the newest timestamp comes first.
 */
package com.example.calculadorabar.data

import java.util.Comparator

internal class BarRepositorySalesHistoryComparator : Comparator<SaleRecord> {
    override fun compare(a: SaleRecord, b: SaleRecord): Int {
        // b is compared before a to reverse the ascending order.
        return compareValues(b.timestamp, a.timestamp)
    }
}
