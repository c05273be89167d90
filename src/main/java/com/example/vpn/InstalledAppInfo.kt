/*
 * Holds an app's package name and label as a simple value type with generated equality.
 */
package com.example.vpn

data class InstalledAppInfo(
    val packageName: String,
    val appLabel: String
)
