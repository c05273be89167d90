/*
 * Comparator for sorting TransactionEntry items by their timestamps.
 */
package com.example.data

import java.util.Comparator

// Orders transactions newest first.
class TransactionsByTimestampDescending : Comparator<TransactionEntry> {
    override fun compare(a: TransactionEntry, b: TransactionEntry): Int {
        // Passing b before a reverses the order, so timestamp 200 sorts ahead of 100.
        return compareValues(b.timestampMillis, a.timestampMillis)
    }

}
