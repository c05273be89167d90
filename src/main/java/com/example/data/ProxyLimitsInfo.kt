/*
 * Holds caps on key count and concurrency, plus a port list defaulting to 80 and 443.
 */
package com.example.data

data class ProxyLimitsInfo(
    val maxKeys: Int = 10,
    val maxConc: Int = 100,
    val ports: List<Int> = listOf(80, 443)
)
