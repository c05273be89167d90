/*
 * Carries an exit location's raw fields, where only ip is required and exitMode stays a plain
 * string.
 */
package com.example.data

data class ExitLocationInfo(
    val ip: String,
    val country: String = "SY",
    val countryName: String = "سوريا",
    val region: String = "",
    val regionAr: String = "",
    val geoRegionAr: String = "",
    val city: String = "",
    val exitMode: String = "smart",
    val regionPref: String = "random",
    val updatedAt: String? = null,
)
