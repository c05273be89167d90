/*
 * Gigabyte range and step for a split. The caller supplies canSplit, which is not derived from
 * minGb and maxGb.
 */
package com.example.data

data class ProxySplitBounds(
    val minGb: Double,
    val maxGb: Double,
    val stepGb: Double = 0.1,
    val canSplit: Boolean,
)
