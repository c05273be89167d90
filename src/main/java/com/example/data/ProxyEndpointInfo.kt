/*
 * Pairs a host name with a TLS port, which defaults to 443.
 */
package com.example.data

data class ProxyEndpointInfo(
    val host: String = "",
    val tlsPort: Int = 443
)
