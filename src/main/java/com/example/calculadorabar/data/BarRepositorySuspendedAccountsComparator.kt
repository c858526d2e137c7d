/*
 * Sorts suspended accounts so the newest timestamp comes first.
 */
package com.example.calculadorabar.data

import java.util.Comparator

internal class BarRepositorySuspendedAccountsComparator : Comparator<SuspendedAccount> {
    override fun compare(a: SuspendedAccount, b: SuspendedAccount): Int {
        // b is compared before a, so equal timestamps return 0 and keep their order.
        return compareValues(b.timestamp, a.timestamp)
    }
}
