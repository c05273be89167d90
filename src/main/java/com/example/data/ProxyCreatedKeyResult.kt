/*
 * Carries a newly created proxy key's id, name and secret, plus optional key, proxy and profile
 * data.
 */
package com.example.data

data class ProxyCreatedKeyResult(
    val id: String,
    val name: String,
    /** Key secret; redacted from [toString]. */
    val secret: String,
    val key: ProxyKeyItem? = null,
    val proxyMe: ProxyMeResponse? = null,
    val me: UserProfile? = null
) {
    /**
     * Prints only the id and name, with a placeholder for the secret, so logging this object does
     * not show the secret.
     */
    override fun toString(): String =
        "ProxyCreatedKeyResult(id=$id, name=$name, secret=<redacted>)"
}
