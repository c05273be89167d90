package com.example.data

/**
 * SELECTED_APPS and ALL_APPS share backendMode "open", so a backend value cannot be mapped back to
 * one mode.
 */
enum class TunnelMode(val prefValue: String, val backendMode: String) {
    SHAM_ONLY("SHAM_ONLY", "shamcash"),
    SELECTED_APPS("SELECTED_APPS", "open"),
    ALL_APPS("ALL_APPS", "open");

    companion object {
        // A stored SHAM_ONLY value is not restored; it falls back to ALL_APPS like unknown values.
        fun fromPrefValue(value: String?): TunnelMode {
            return entries.firstOrNull { it.prefValue.equals(value?.trim(), ignoreCase = true) }
                ?.takeIf { it != SHAM_ONLY } ?: ALL_APPS
        }
    }
}
