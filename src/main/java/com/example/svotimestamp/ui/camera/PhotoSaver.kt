/*
 * Turns one raw capture into saved files: it optionally saves the unstamped image, then renders
 * the overlay, publishes the stamped bitmap and saves it with EXIF.
 */
package com.example.svotimestamp.ui.camera

import android.content.Context
import android.graphics.Bitmap
import com.example.svotimestamp.engine.LiveTelemetry
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig
import java.io.File
import java.util.concurrent.atomic.AtomicReference

internal class PhotoSaver(
    private val config: TimestampConfig,
    private val context: Context,
    private val rawBmp: Bitmap,
    private val currentTelemetry: LiveTelemetry,
    private val mirror: Boolean,
    private val capturedStampedBitmap: AtomicReference<Bitmap?>
) {
    operator fun invoke(): File? {
        // The original is saved from rawBmp before any overlay is drawn, and its returned file is
        // discarded; only the stamped file is returned.
        if (config.keepOriginalImage) {
            TimestampRenderer.saveStampedPhotoWithExif(
                context, rawBmp, config, currentTelemetry, suffix = "_ORIG"
            )
        }
        val stampedBmp = TimestampRenderer.renderOverlayOntoBitmap(
            context, rawBmp, config, currentTelemetry, isMirror = mirror
        )
        // The bitmap is set in the AtomicReference before saving, so readers on other threads get
        // the stamped image whatever the save returns.
        capturedStampedBitmap.set(stampedBmp)
        return TimestampRenderer.saveStampedPhotoWithExif(context, stampedBmp, config, currentTelemetry)
    }
}
