/*
 * Immutable snapshot of time, place, heading, altitude, speed and optional bitmaps; every field
 * has a default.
 */
package com.example.svotimestamp.engine

import android.graphics.Bitmap
import java.util.Date

data class LiveTelemetry(
    val date: Date = Date(),
    val addressText: String = "",
    val storeTitle: String = "",
    val latitude: Double = -6.198687,
    val longitude: Double = 106.742111,
    val hasGpsFix: Boolean = true,

    val compassDegree: Float = 0f,
    val altitudeMeters: Double = 18.5,
    val speedKmh: Double = 0.0,

    val miniMapBitmap: Bitmap? = null,
    val customLogoBitmap: Bitmap? = null
)
