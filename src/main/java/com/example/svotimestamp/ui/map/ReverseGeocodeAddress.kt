package com.example.svotimestamp.ui.map

import android.content.Context
import android.location.Geocoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The address of a point, from Android's Geocoder; "" when there is none.
 */
suspend fun reverseGeocodeAddress(context: Context, lat: Double, lng: Double): String = withContext(Dispatchers.IO) {
    // The blocking lookup goes to the network on a device, hence IO. Any failure (no service, no
    // network, a point out of range) gives "", which callers read as "keep what you had".
    try {
        @Suppress("DEPRECATION")
        val address = Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)?.firstOrNull()
            ?: return@withContext ""
        (0..address.maxAddressLineIndex).mapNotNull { address.getAddressLine(it) }.joinToString(", ")
    } catch (e: Exception) {
        ""
    }
}
