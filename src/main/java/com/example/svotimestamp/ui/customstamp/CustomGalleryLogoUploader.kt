/*
 * Copies a picked logo image on the IO dispatcher, switches the shared studio config to show it,
 * then passes the updated config to the callback and preferences before confirming with a Toast
 * and sending a usage notification.
 */
package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.network.SvoApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the picked custom logo, enables it in the studio configuration and persists it.
 */
suspend fun uploadCustomGalleryLogo(
    uri: Uri,
    onConfigUpdated: (TimestampConfig) -> Unit,
    context: Context,
    studioConfigState: MutableState<TimestampConfig>
) {
    // Only the copy moves to the IO dispatcher; the state writes, Toast and notification call
    // below run in the caller's coroutine context.
    val savedPath = withContext(Dispatchers.IO) {
        TimestampRenderer.saveCustomLogoFromUri(context, uri)
    }

    // When the save returns null, the picked content URI's string form is stored instead.
    val finalUri = savedPath ?: uri.toString()
    studioConfigState.value = studioConfigState.value.copy(showLogo = true, customLogoUri = finalUri)
    onConfigUpdated(studioConfigState.value)
    // Persisted after the callback, from the same already-updated state value, so both see
    // identical settings.
    TimestampPreferences.saveConfig(context, studioConfigState.value)
    Toast.makeText(context, "✅ Icon / Logo Stamp Custom berhasil diupload & diaktifkan!", Toast.LENGTH_SHORT).show()
    SvoApiClient.sendDataCenterNotification(
        context = context,
        category = "USAGE",
        eventType = "UPLOAD_CUSTOM_STAMP_LOGO",
        title = "Logo Stamp Custom Diupload",
        message = "Pengguna mengupload icon/logo stamp kustom baru di Studio Custom Timestamp"
    )
}
