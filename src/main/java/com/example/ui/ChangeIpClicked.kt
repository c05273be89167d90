/*
 * Requests a new IP. When the tunnel is not connected it only shows a queued snackbar; when
 * connected it resets session flags, records a retry event, disconnects with the config cache
 * cleared and reconnects.
 */
package com.example.ui

import com.example.R
import com.example.vpn.VpnTunnelStatus

internal suspend fun ShamTunnelViewModel.onChangeIpClicked(isCurrentlyConnected: Boolean) {
    // Without a live connection nothing is torn down or logged.
    if (!isCurrentlyConnected) {
        _events.send(ShamTunnelEvent.ShowSnackbar(R.string.home_change_ip_queued_snackbar))
        return
    }
    
    _events.send(ShamTunnelEvent.ShowSnackbar(R.string.home_change_ip_reconnecting_snackbar))
    
    // Reset session state before reconnecting
    userWantsConnected = false
    hasEstablishedHandshakeInSession = false
    
    authRepository.recordConnectionEvent("retry", "change_ip_reconnect")
    
    disconnectTunnelInternal(VpnTunnelStatus.DISCONNECTED, clearConfigCache = true)
    toggleConnection(true, true)
}
