package com.example.vpn

/**
 * Represents the current lifecycle state of the tunnel.
 *
 * - DISCONNECTED: no active tunnel.
 * - CONNECTING: the tunnel is being established.
 * - RECONNECTING: the tunnel is being re-established.
 * - CONNECTED: there is an active tunnel.
 * - FAILED: the connection failed.
 */
enum class VpnTunnelStatus {
    DISCONNECTED,
    CONNECTING,
    RECONNECTING,
    CONNECTED,
    /**
     * The 4x2 widget shows FAILED with the same label as DISCONNECTED.
     */
    FAILED
}
