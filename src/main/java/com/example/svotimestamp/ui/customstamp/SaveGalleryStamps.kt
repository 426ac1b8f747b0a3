/*
 * Stamps the selected gallery media with the studio overlay and saves each result as a photo with
 * EXIF data, counting successes in the caller's AtomicInteger. When both a video URI and its
 * preview bitmap are set, only that one preview frame is stamped and saved. Its date is offset by
 * the scrub position, and its file gets the _VIDFRAME suffix. Otherwise each selected image URI is
 * decoded, stamped with a per-item index number and saved. Each successful save is also logged
 * through SvoApiClient along with the stamped bitmap.
 */
package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.svotimestamp.engine.LiveTelemetry
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.network.SvoApiClient

import java.util.concurrent.atomic.AtomicInteger

internal suspend fun saveGalleryStamps(
    context: Context,
    savedCount: AtomicInteger,
    selectedVideoUri: MutableState<Uri?>,
    sourcePreviewBitmap: MutableState<Bitmap?>,
    studioConfig: MutableState<TimestampConfig>,
    videoScrubMs: MutableState<Long>,
    miniMapBitmap: MutableState<Bitmap?>,
    customLogoBitmap: MutableState<Bitmap?>,
    selectedUris: MutableState<List<Uri>>
) {
    // A selected video saves only the frame currently shown in the preview.
    if (selectedVideoUri.value != null && sourcePreviewBitmap.value != null) {
        // The scrub position is passed as elapsedOffsetMs, so the stamped date depends on where
        // the preview was scrubbed to.
        val telemetry = LiveTelemetry(
            date = studioConfig.value.getEffectiveDate(elapsedOffsetMs = videoScrubMs.value),
            addressText = studioConfig.value.customAddress,
            storeTitle = studioConfig.value.customStoreName,
            latitude = studioConfig.value.customLat,
            longitude = studioConfig.value.customLng,
            compassDegree = studioConfig.value.customCompassDegree,
            altitudeMeters = studioConfig.value.customAltitudeMeters,
            speedKmh = studioConfig.value.customSpeedKmh,
            miniMapBitmap = miniMapBitmap.value,
            customLogoBitmap = customLogoBitmap.value
        )
        val livePreviewBitmap = TimestampRenderer.renderOverlayOntoBitmap(
            context = context,
            baseBitmap = sourcePreviewBitmap.value!!,
            config = studioConfig.value,
            liveTelemetry = telemetry
        )
        val savedFile = TimestampRenderer.saveStampedPhotoWithExif(
            context = context,
            bitmap = livePreviewBitmap,
            config = studioConfig.value,
            telemetry = telemetry,
            suffix = "_VIDFRAME"
        )
        // The count is raised only when a file comes back, and the capture is logged only in that
        // case.
        if (savedFile != null) {
            savedCount.incrementAndGet()
            SvoApiClient.logTimestampCapture(
                context = context,
                mediaType = "gallery_video",
                timestamp = studioConfig.value.formatTimestamp(telemetry.date),
                address = studioConfig.value.customAddress,
                lat = studioConfig.value.customLat,
                lng = studioConfig.value.customLng,
                customText = studioConfig.value.customText,
                savedFileName = savedFile.name,
                previewBitmap = livePreviewBitmap
            )
            // Both branches return, so when a video is selected, selectedUris is never processed,
            // even if this save failed. In that case the count stays 0 and the caller shows the
            // failure toast.
            return
        }
        return
    }
    // An empty list saves nothing and leaves the count at 0.
    selectedUris.value.forEachIndexed { index, uri ->
        val bitmap = TimestampRenderer.decodeOrientedBitmapFromUri(context, uri, 3200)
        // A URI that fails to decode is skipped without a count, but index still advances, so
        // later items keep their position-based number and suffix.
        if (bitmap != null) {
            val telemetry = LiveTelemetry(
                date = studioConfig.value.getEffectiveDate(),
                addressText = studioConfig.value.customAddress,
                storeTitle = studioConfig.value.customStoreName,
                latitude = studioConfig.value.customLat,
                longitude = studioConfig.value.customLng,
                compassDegree = studioConfig.value.customCompassDegree,
                altitudeMeters = studioConfig.value.customAltitudeMeters,
                speedKmh = studioConfig.value.customSpeedKmh,
                miniMapBitmap = miniMapBitmap.value,
                customLogoBitmap = customLogoBitmap.value
            )
            val customStampedBitmap = TimestampRenderer.renderOverlayOntoBitmap(
                context = context,
                baseBitmap = bitmap,
                config = studioConfig.value.copy(currentIndexNumber = studioConfig.value.currentIndexNumber + index),
                liveTelemetry = telemetry
            )
            // Three URIs give the suffixes _1, _2 and _3, while a single URI gets _CUSTOM.
            val suffix = if (selectedUris.value.size > 1) "_${index + 1}" else "_CUSTOM"
            val savedFile = TimestampRenderer.saveStampedPhotoWithExif(
                context = context,
                bitmap = customStampedBitmap,
                config = studioConfig.value,
                telemetry = telemetry,
                suffix = suffix
            )
            // A failed save is neither counted nor logged, and the loop continues with the next
            // URI.
            if (savedFile != null) {
                savedCount.incrementAndGet()
                SvoApiClient.logTimestampCapture(
                    context = context,
                    mediaType = "gallery_custom",
                    timestamp = studioConfig.value.formatTimestamp(telemetry.date),
                    address = studioConfig.value.customAddress,
                    lat = studioConfig.value.customLat,
                    lng = studioConfig.value.customLng,
                    customText = studioConfig.value.customText,
                    savedFileName = savedFile.name,
                    previewBitmap = customStampedBitmap
                )
            }
        }
    }
}
