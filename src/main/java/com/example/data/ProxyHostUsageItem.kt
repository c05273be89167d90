/*
 * Counts bytes and requests for one host, both starting at zero.
 */
package com.example.data

data class ProxyHostUsageItem(
    val host: String,
    val bytes: Long = 0L,
    val requests: Long = 0L
)
