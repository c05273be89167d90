package com.example.data

/**
 * Exit mode as reported by the server. "normal" (trimmed, case-insensitive)
 * maps to [NORMAL]; any other value, including null, falls back to [SMART].
 */
enum class ExitMode(val apiValue: String) {
    /**
     * fromValue compares input against these apiValue strings, so changing them changes parsing.
     */
    SMART("smart"),
    NORMAL("normal");

    companion object {
        fun fromValue(value: String?): ExitMode =
            if (value?.trim()?.equals(NORMAL.apiValue, ignoreCase = true) == true) NORMAL else SMART
    }
}
