package com.example.data

/**
 * App version information: the minimum and latest version codes and where to get an update.
 */
data class AppVersionInfo(
    val minVersionCode: Int,
    val latestVersionCode: Int,
    val updateUrl: String
)
