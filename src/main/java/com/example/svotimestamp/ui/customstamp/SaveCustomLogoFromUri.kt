/*
 * A thin suspend wrapper that hands a picked image URI to TimestampRenderer and returns its
 * nullable string result.
 */
package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.net.Uri
import com.example.svotimestamp.engine.TimestampRenderer

suspend fun saveCustomLogoFromUri(context: Context, uri: Uri): String? {
    return TimestampRenderer.saveCustomLogoFromUri(context, uri)
}
