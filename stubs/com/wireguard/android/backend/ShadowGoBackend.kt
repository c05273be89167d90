// Stand-in for the WireGuard tunnel device on the Robolectric host (not the real engine).
// GoBackend drives the native wg-go engine, an Android-only library that can't load on a JVM.
// This Robolectric shadow replaces only GoBackend: the real com.wireguard library still parses the
// config and holds the keys. A tunnel set UP is the running tunnel; its statistics show the bytes
// a WireGuard peer exchanges without user traffic (a handshake at start, one per rekey interval
// and a keepalive per persistent-keepalive interval); a peer not on the network gives no handshake.
// Those bytes are what the peer's end counts:
// where the peer is the stub backend's VPN gateway (StubServer.gateway), each read of the statistics
// and the tunnel's stop hand it the bytes since its last count. Registered for every Robolectric run
// with `shadows=com.wireguard.android.backend.ShadowGoBackend` in robolectric.properties.
package com.wireguard.android.backend

import android.content.Context
import com.example.stub.StubServer
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    private var currentTunnel: Tunnel? = null
    private var currentConfig: Config? = null
    private var upSinceMillis = 0L
    private val counted = HashMap<Key, Long>() // peer → bytes of the running tunnel its end has counted

    /** Loads no native library. */
    @Implementation
    fun __constructor__(context: Context) {
    }

    /** UP replaces any running tunnel (which goes DOWN first); DOWN stops the tunnel if it runs. */
    @Implementation
    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val running = currentTunnel
        // A tunnel that stops has its last bytes counted.
        if (running != null && (state == Tunnel.State.UP || running === tunnel)) getStatistics(running)
        if (state == Tunnel.State.UP) {
            if (running != null) {
                currentTunnel = null
                running.onStateChange(Tunnel.State.DOWN)
            }
            currentTunnel = tunnel
            currentConfig = config
            upSinceMillis = System.currentTimeMillis()
            counted.clear()
            tunnel.onStateChange(Tunnel.State.UP)
            return Tunnel.State.UP
        }
        if (running === tunnel) {
            currentTunnel = null
            currentConfig = null
            tunnel.onStateChange(Tunnel.State.DOWN)
        }
        return Tunnel.State.DOWN
    }

    /** Empty unless [tunnel] runs; then one entry per peer of the running config. */
    @Implementation
    @Synchronized
    fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        val config = currentConfig
        if (currentTunnel !== tunnel || config == null) return stats
        val elapsed = System.currentTimeMillis() - upSinceMillis
        val handshakes = 1 + elapsed / REKEY_AFTER_MILLIS
        for (peer in config.peers) {
            // A peer whose end is not on the network never answers: no handshake, only the initiation.
            val gateway = StubServer.gateway(peer.publicKey)
            if (gateway == null) {
                stats.add(peer.publicKey, 0L, HANDSHAKE_INITIATION_BYTES, 0L)
                continue
            }
            val keepalives = peer.persistentKeepalive.map { elapsed / (it * 1_000L) }.orElse(0L)
            val rx = handshakes * HANDSHAKE_RESPONSE_BYTES
            val tx = handshakes * HANDSHAKE_INITIATION_BYTES + keepalives * KEEPALIVE_BYTES
            stats.add(peer.publicKey, rx, tx, upSinceMillis + (handshakes - 1) * REKEY_AFTER_MILLIS)
            val since = rx + tx - (counted.put(peer.publicKey, rx + tx) ?: 0L)
            gateway.tunnelTraffic(config.`interface`.keyPair.publicKey, since)
        }
        return stats
    }

    private companion object {
        // WireGuard message sizes on the wire (without IP/UDP headers) and its rekey interval.
        const val HANDSHAKE_INITIATION_BYTES = 148L
        const val HANDSHAKE_RESPONSE_BYTES = 92L
        const val KEEPALIVE_BYTES = 32L
        const val REKEY_AFTER_MILLIS = 120_000L
    }
}
