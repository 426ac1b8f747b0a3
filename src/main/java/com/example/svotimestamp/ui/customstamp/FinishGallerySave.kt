/*
 * Saves the studio's custom-stamped gallery media and reports the result to the user. It first
 * sets the processing flag, then hands the current config to the callback and to
 * TimestampPreferences. It runs saveGalleryStamps on the IO dispatcher with a shared counter. When
 * that returns, it clears the flag and shows a long toast with the saved count, or a short failure
 * toast when nothing was saved.
 */
package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.model.TimestampPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.atomic.AtomicInteger

internal suspend fun finishGallerySave(
    onConfigUpdated: (TimestampConfig) -> Unit,
    context: Context,
    isProcessingSave: MutableState<Boolean>,
    studioConfig: MutableState<TimestampConfig>,
    selectedVideoUri: MutableState<Uri?>,
    sourcePreviewBitmap: MutableState<Bitmap?>,
    videoScrubMs: MutableState<Long>,
    miniMapBitmap: MutableState<Bitmap?>,
    customLogoBitmap: MutableState<Bitmap?>,
    selectedUris: MutableState<List<Uri>>
) {
    // Set before any work so the UI sees the save as busy during the whole IO phase, and cleared
    // only after withContext returns.
    isProcessingSave.value = true
    onConfigUpdated(studioConfig.value)
    TimestampPreferences.saveConfig(context, studioConfig.value)
    // Atomic because it is incremented inside the IO context and read back here on the caller's
    // context after the switch.
    val savedCount = AtomicInteger()
    withContext(Dispatchers.IO) {
        saveGalleryStamps(
            context = context,
            savedCount = savedCount,
            selectedVideoUri = selectedVideoUri,
            sourcePreviewBitmap = sourcePreviewBitmap,
            studioConfig = studioConfig,
            videoScrubMs = videoScrubMs,
            miniMapBitmap = miniMapBitmap,
            customLogoBitmap = customLogoBitmap,
            selectedUris = selectedUris
        )
    }
    isProcessingSave.value = false
    // A count of zero covers every way to save nothing: an empty selection, undecodable images, or
    // failed saves.
    if (savedCount.get() > 0) {
        Toast.makeText(context, "✅ ${savedCount.get()} media berhasil ditimpa timestamp kustom, disimpan ke Galeri & disinkron ke Cloud!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "Gagal menyimpan media", Toast.LENGTH_SHORT).show()
    }
}
