/*
 * Stamps the current photo or video preview frame with the timestamp overlay, saves it as a JPEG
 * with EXIF data, logs the capture and opens the system share sheet for it. shareStampedPhoto does
 * the decoding, rendering, saving and logging on the IO dispatcher, with the busy flag set around
 * that block. It then passes the file to shareImageFile, which turns it into a content URI the
 * receiving app may read.
 */
package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.example.svotimestamp.engine.LiveTelemetry
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.network.SvoApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareStampedPhoto(
    context: Context,
    isProcessingSave: MutableState<Boolean>,
    selectedVideoUri: MutableState<Uri?>,
    sourcePreviewBitmap: MutableState<Bitmap?>,
    selectedUris: MutableState<List<Uri>>,
    currentPhotoIndex: MutableState<Int>,
    studioConfig: MutableState<TimestampConfig>,
    miniMapBitmap: MutableState<Bitmap?>,
    customLogoBitmap: MutableState<Bitmap?>
) {
    isProcessingSave.value = true
    // The block yields the saved file, or null when there is no photo at the current index, no
    // source bitmap, or the save fails; on null nothing is shared.
    val savedFile = withContext(Dispatchers.IO) {
        // A selected video is stamped from its preview frame, otherwise the current photo is decoded
        val srcBmp = if (selectedVideoUri.value != null) {
            sourcePreviewBitmap.value
        } else {
            val uri = selectedUris.value.getOrNull(currentPhotoIndex.value)
            if (uri == null) return@withContext null
            TimestampRenderer.decodeOrientedBitmapFromUri(context, uri, 3200)
        }
        if (srcBmp == null) return@withContext null
        val config = studioConfig.value
        // Every telemetry field comes from the studio config or the held mini-map and logo
        // bitmaps.
        val telemetry = LiveTelemetry(
            date = config.getEffectiveDate(),
            addressText = config.customAddress,
            storeTitle = config.customStoreName,
            latitude = config.customLat,
            longitude = config.customLng,
            compassDegree = config.customCompassDegree,
            altitudeMeters = config.customAltitudeMeters,
            speedKmh = config.customSpeedKmh,
            miniMapBitmap = miniMapBitmap.value,
            customLogoBitmap = customLogoBitmap.value
        )
        val stamped = TimestampRenderer.renderOverlayOntoBitmap(context, srcBmp, config, telemetry)
        val f = TimestampRenderer.saveStampedPhotoWithExif(context, stamped, config, telemetry, "_SHARE")
        if (f != null) {
            // The capture is logged only when a file was saved, with the saved file's name and the
            // stamped bitmap as preview.
            SvoApiClient.logTimestampCapture(
                context = context,
                mediaType = "gallery_share",
                timestamp = config.formatTimestamp(telemetry.date),
                address = config.customAddress,
                lat = config.customLat,
                lng = config.customLng,
                customText = config.customText,
                savedFileName = f.name,
                previewBitmap = stamped
            )
        }
        f
    }
    // withContext has returned to the caller's dispatcher here, so the flag is cleared before the
    // chooser opens.
    isProcessingSave.value = false
    if (savedFile != null) shareImageFile(context, savedFile)
}

/**
 * Opens the share chooser for a saved JPEG (the studio's shares and the album's).
 */
internal fun shareImageFile(context: Context, savedFile: File) {
    // The authority must match the FileProvider declared as the package name plus ".fileprovider";
    // getUriForFile throws IllegalArgumentException for a file outside its configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", savedFile)
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "image/jpeg"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag the receiving app cannot open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(shareIntent, "Bagikan Foto SVO Timestamp"))
}
