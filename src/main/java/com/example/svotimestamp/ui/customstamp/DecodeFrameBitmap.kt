/*
 * Hands decoding of the image at the given URI to TimestampRenderer with a fixed argument of 1440,
 * returning its nullable bitmap.
 */
package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.example.svotimestamp.engine.TimestampRenderer

internal fun decodeFrameBitmap(context: Context, uri: Uri): Bitmap? =
    TimestampRenderer.decodeOrientedBitmapFromUri(
        context,
        uri,
        1440,
    )
