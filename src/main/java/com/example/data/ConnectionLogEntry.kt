package com.example.data

/**
 * One row of the connection log.
 */
data class ConnectionLogEntry(
    val timestampMillis: Long,
    val event: String,
    val reason: String? = null
)
