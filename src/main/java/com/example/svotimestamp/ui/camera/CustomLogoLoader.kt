/*
 * Loads the logo bitmap named by the config's customLogoUri through the renderer, callable like a
 * function, and may return null.
 */
package com.example.svotimestamp.ui.camera

import android.content.Context
import android.graphics.Bitmap
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig

internal class CustomLogoLoader(
    private val context: Context,
    private val config: TimestampConfig
) {
    operator fun invoke(): Bitmap? {
        return TimestampRenderer.loadCustomLogoBitmap(context, config.customLogoUri)
    }
}
