/*
 * Optional results of a proxy change. Each part defaults to null, so callers must check which ones
 * arrived.
 */
package com.example.data

data class ProxyMutationResult(
    val proxyMe: ProxyMeResponse? = null,
    val me: UserProfile? = null,
    val key: ProxyKeyItem? = null,
)
