/*
 * Holds the bytes used on one day, keyed by a text label.
 */
package com.example.data

data class DailyUsageEntry(val day: String, val bytes: Long)
