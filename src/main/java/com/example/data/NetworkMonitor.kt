package com.example.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lightweight network state source.
 *
 * This is only a UI signal — it is not a durable connectivity proof.
 */
class NetworkMonitor(context: Context) {

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Must stay below connectivityManager, because initializers run in order; the first value
     * comes from a direct check before any callback fires.
     */
    private val _isOnline = MutableStateFlow(checkCurrentConnectivity())
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /**
     * Bumped whenever the default network changes, so listeners can reconnect
     * instead of waiting for an old socket to time out on its previous path.
     */
    private val _networkChangeVersion = MutableStateFlow(0L)
    val networkChangeVersion: StateFlow<Long> = _networkChangeVersion.asStateFlow()

    @Volatile
    private var lastNetworkHandle: Long? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Falls back to hashCode when networkHandle can't be read.
            val handle = try {
                network.networkHandle
            } catch (_: Throwable) {
                network.hashCode().toLong()
            }
            val previous = lastNetworkHandle
            lastNetworkHandle = handle
            _isOnline.value = true
            // The first network only records its handle, and reconnecting to the same handle bumps
            // nothing.
            if (previous != null && previous != handle) {
                _networkChangeVersion.value = _networkChangeVersion.value + 1L
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            val hasInternet = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
            )
            val wasOnline = _isOnline.value
            _isOnline.value = hasInternet
            // Coming back online counts as a network change as well.
            if (!wasOnline && hasInternet) {
                _networkChangeVersion.value = _networkChangeVersion.value + 1L
            }
        }

        override fun onLost(network: Network) {
            // Recomputed rather than set to false because another network may still be active.
            _isOnline.value = checkCurrentConnectivity()
        }
    }

    init {
        try {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } catch (_: Throwable) {
            // Fail open: if the platform can't give us the signal, assume online.
            _isOnline.value = true
        }
    }

    private fun checkCurrentConnectivity(): Boolean {
        // No ConnectivityManager means fail open, the same as a failed registration.
        val cm = connectivityManager ?: return true
        return try {
            // No active network or capabilities counts as offline.
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Throwable) {
            true
        }
    }

    /**
     * Errors are swallowed, so a repeat call or a call after failed registration does nothing.
     */
    fun unregister() {
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (_: Throwable) {
            // Ignore
        }
    }
}
