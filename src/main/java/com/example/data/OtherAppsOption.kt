package com.example.data

/**
 * Modes for the "other apps" toggle.
 */
enum class OtherAppsOption(val blockOtherApps: Boolean) {
    /**
     * Each flag value maps to exactly one option, so conversions round-trip.
     */
    CUT_OFF(true),
    DEVICE_INTERNET(false);

    companion object {
        /** Map a stored `blockOtherApps` flag → option. */
        fun fromBlockOtherApps(blockOtherApps: Boolean): OtherAppsOption =
            if (blockOtherApps) CUT_OFF else DEVICE_INTERNET
    }
}
