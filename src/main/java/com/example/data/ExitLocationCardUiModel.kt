/*
 * Holds preformatted text and flags for an exit-location card; the caller supplies every display
 * string.
 */
package com.example.data

data class ExitLocationCardUiModel(
    val isMuted: Boolean,
    val countryDisplay: String,
    val governorateDisplay: String,
    val ipDisplay: String,
    /** Em dash when none. */
    val connectionTypeDisplay: String = "—",
    val geoRegionMismatchDisplay: String? = null,
    val isIpSelectable: Boolean,
    val exitMode: ExitMode = ExitMode.SMART,
) {
    /**
     * Returns geoRegionMismatchDisplay unchanged, which is null by default.
     */
    val geoRegionDifferenceDisplay: String?
        get() = geoRegionMismatchDisplay
}
