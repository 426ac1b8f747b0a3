package com.example.svotimestamp.ui.map

import android.content.Context

/**
 * The address of a point, from Android's Geocoder; "" when there is none.
 */
suspend fun reverseGeocodeAddress(context: Context, lat: Double, lng: Double): String = TODO("issue 6")
