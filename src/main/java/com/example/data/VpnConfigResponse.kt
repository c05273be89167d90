package com.example.data

/**
 * exit may be omitted and is then null; accessUntil is nullable but must be passed.
 */
data class VpnConfigResponse(
    val config: String,
    val state: String,
    val accessUntil: String?,
    val exit: VpnConfigExitInfo? = null,
) {
    // Keeps the config contents out of logs.
    override fun toString(): String = "VpnConfigResponse(config=<redacted>, state=$state, accessUntil=$accessUntil, exit=$exit)"
}
