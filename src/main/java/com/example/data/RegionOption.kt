/*
 * Pairs a region key with a nameAr string. Neither field has a default, so both must be given.
 */
package com.example.data

data class RegionOption(
    val key: String,
    val nameAr: String,
)
