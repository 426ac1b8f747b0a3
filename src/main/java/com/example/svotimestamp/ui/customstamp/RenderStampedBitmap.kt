/*
 * Stamps a source bitmap with an overlay built from the studio's values. The current config,
 * minimap and logo states are copied into a LiveTelemetry, and that telemetry goes to
 * TimestampRenderer.renderOverlayOntoBitmap together with the config.
 */
package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.example.svotimestamp.engine.LiveTelemetry
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig

internal fun renderStampedBitmap(
    context: Context,
    src: Bitmap,
    studioConfig: MutableState<TimestampConfig>,
    miniMapBitmap: MutableState<Bitmap?>,
    customLogoBitmap: MutableState<Bitmap?>,
): Bitmap? {
    // Every telemetry field comes from the custom values in the config, not from sensors, and
    // hasGpsFix is always true whatever the coordinates are.
    val telemetry = LiveTelemetry(
        date = studioConfig.value.getEffectiveDate(),
        addressText = studioConfig.value.customAddress,
        storeTitle = studioConfig.value.customStoreName,
        latitude = studioConfig.value.customLat,
        longitude = studioConfig.value.customLng,
        hasGpsFix = true,
        compassDegree = studioConfig.value.customCompassDegree,
        altitudeMeters = studioConfig.value.customAltitudeMeters,
        speedKmh = studioConfig.value.customSpeedKmh,
        miniMapBitmap = miniMapBitmap.value,
        customLogoBitmap = customLogoBitmap.value,
    )
    // The last argument is always false, and a null from the renderer is passed on to the caller.
    return TimestampRenderer.renderOverlayOntoBitmap(
        context,
        src,
        studioConfig.value,
        telemetry,
        false,
    )
}
