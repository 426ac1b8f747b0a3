/*
 * Holds a store's code, name, address and coordinates; area, province, city, district and village
 * default to empty strings.
 */
package com.example.svotimestamp.model

data class StorePreset(
    val code: String,
    val name: String,
    val area: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val village: String = "",
    val address: String,
    val lat: Double,
    val lng: Double
)
