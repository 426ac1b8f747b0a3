package com.example.svotimestamp.engine

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import com.example.svotimestamp.model.TimestampConfig
import java.io.File

/**
 * Draws the stamp onto photos and reads and writes the photo files.
 */
object TimestampRenderer {

    /**
     * The app's own album: every stamped photo is written here and the built-in album lists it.
     */
    fun albumDir(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir, "SVO_Timestamp").apply { mkdirs() }

    fun renderOverlayOntoBitmap(
        context: Context,
        baseBitmap: Bitmap,
        config: TimestampConfig,
        liveTelemetry: LiveTelemetry,
        isMirror: Boolean = false
    ): Bitmap = TODO("issue 4")

    fun saveStampedPhotoWithExif(
        context: Context,
        bitmap: Bitmap,
        config: TimestampConfig,
        telemetry: LiveTelemetry,
        suffix: String = ""
    ): File? = TODO("issue 4")

    fun decodeOrientedBitmapFromUri(context: Context, uri: Uri, maxDim: Int): Bitmap? = TODO("issue 4")

    fun readExifFromUri(context: Context, uri: Uri): ExifPhotoMetadata = TODO("issue 4")

    fun saveCustomLogoFromUri(context: Context, uri: Uri): String? = TODO("issue 4")

    fun loadCustomLogoBitmap(context: Context, uriString: String): Bitmap? = TODO("issue 4")
}
