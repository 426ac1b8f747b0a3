/*
 * Handles a picked logo image. It stores the image through the renderer on the IO dispatcher, then
 * turns the logo on with that location and persists the config. It confirms with a toast and
 * reports a usage event. Because withContext returns to the caller's context, the steps after the
 * store run where upload was called.
 */
package com.example.svotimestamp.ui.camera

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.network.SvoApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class QuickLogoUpload(
    private val uri: Uri,
    private val config: TimestampConfig,
    private val onConfigChange: (TimestampConfig) -> Unit,
    private val context: Context
) {
    suspend fun upload() {
        val localPath = withContext(Dispatchers.IO) {
            TimestampRenderer.saveCustomLogoFromUri(context, uri)
        }
        // If storing gives a null path, the picked URI string is kept instead, so the logo still
        // points at the source image.
        val finalUriStr = localPath ?: uri.toString()
        val newConfig = config.copy(showLogo = true, customLogoUri = finalUriStr)
        // In-memory state is updated before the same config copy is saved to preferences.
        onConfigChange(newConfig)
        TimestampPreferences.saveConfig(context, newConfig)
        Toast.makeText(context, "✅ Icon / Logo Stamp Custom berhasil diupload & diaktifkan!", Toast.LENGTH_SHORT).show()

        SvoApiClient.sendDataCenterNotification(
            context = context,
            category = "USAGE",
            eventType = "UPLOAD_CUSTOM_STAMP_LOGO",
            title = "Logo Stamp Custom Diupload",
            message = "Pengguna mengupload icon/logo stamp kustom baru pada kamera"
        )
    }
}
