/*
 * Thin suspend wrapper that loads the bitmap for the config's customLogoUri through
 * TimestampRenderer, returning whatever nullable result the renderer gives.
 */
package com.example.svotimestamp.ui.dialogs

import android.content.Context
import android.graphics.Bitmap
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig

suspend fun loadCustomLogoBitmap(context: Context, config: TimestampConfig): Bitmap? {
    return TimestampRenderer.loadCustomLogoBitmap(context, config.customLogoUri)
}
