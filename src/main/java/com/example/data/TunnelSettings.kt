/*
 * Holds the tunnel options as one value whose defaults route all apps, select no packages, use the
 * SMART exit mode and the "random" region key.
 */
package com.example.data

data class TunnelSettings(
    val tunnelMode: TunnelMode = TunnelMode.ALL_APPS,
    val selectedPackages: Set<String> = emptySet<String>(),
    val blockOtherAppsInShamOnly: Boolean = true,
    val autoReconnectOnNetworkChange: Boolean = true,
    val startOnBoot: Boolean = false,
    val persistentNotification: Boolean = true,
    val exitMode: ExitMode = ExitMode.SMART,
    val regionKey: String = "random",
    val pendingNewIp: Boolean = false
)
