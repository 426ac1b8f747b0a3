/*
 * Loads the custom logo bitmap for the studio configuration's current customLogoUri.
 */
package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig

/**
 * The state is read once when this is called, so later config changes need another call, and the
 * result may be null.
 */
internal fun loadStudioCustomLogo(
    context: Context,
    studioConfig: MutableState<TimestampConfig>,
): Bitmap? =
    TimestampRenderer.loadCustomLogoBitmap(context, studioConfig.value.customLogoUri)
