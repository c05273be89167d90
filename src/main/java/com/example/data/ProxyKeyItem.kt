/*
 * Holds one key's settings and usage; its defaults describe an active, never-used key with region
 * "random".
 */
package com.example.data

data class ProxyKeyItem(
    val id: String,
    val name: String,
    val region: String = "random",
    val maxConc: Int = 10,
    val whitelist: List<String> = emptyList(),
    val lastUsedAt: String? = null,
    val active: Boolean = true,
    val usedBytes: Long = 0L
)
