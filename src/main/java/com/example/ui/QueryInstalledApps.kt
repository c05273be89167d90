/*
 * Lists the launchable installed apps on the IO dispatcher, so the package query does not run on
 * the caller's thread.
 */
package com.example.ui

import com.example.vpn.InstalledAppInfo
import com.example.vpn.VpnTunnelManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ShamTunnelViewModel.queryInstalledApps(): List<InstalledAppInfo> = withContext(Dispatchers.IO) {
    VpnTunnelManager.queryLaunchableApps(appContext)
}
