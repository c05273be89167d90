/*
 * Holds exit mode and region values, each with a default.
 */
package com.example.data

data class VpnConfigExitInfo(
    val mode: String = "smart",
    val regionPref: String = "random",
    val regionCur: String = "",
    val regionAr: String = "",
)
