/*
 * Same save-and-enable flow as the studio uploader, but it only passes a modified copy of the
 * given config to onConfigChange and writes no preferences itself.
 */
package com.example.svotimestamp.ui.dialogs

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.network.SvoApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadTimestampLogo(
    uri: Uri,
    onConfigChange: (TimestampConfig) -> Unit,
    config: TimestampConfig,
    context: Context
) {
    // Copying runs on the IO dispatcher, and a null path falls back to the picked URI's string
    // form below.
    val savedPath = withContext(Dispatchers.IO) {
        TimestampRenderer.saveCustomLogoFromUri(context, uri)
    }

    val finalUri = savedPath ?: uri.toString()
    // Built from the config passed in, so edits made elsewhere while the copy was running are not
    // carried over.
    onConfigChange(config.copy(
        showLogo = true,
        customLogoUri = finalUri
    ))
    Toast.makeText(context, "✅ Icon / Logo Stamp Custom berhasil diupload & diaktifkan!", Toast.LENGTH_SHORT).show()
    SvoApiClient.sendDataCenterNotification(
        context = context,
        category = "USAGE",
        eventType = "UPLOAD_CUSTOM_STAMP_LOGO",
        title = "Logo Stamp Custom Diupload",
        message = "Pengguna mengupload icon/logo stamp kustom baru"
    )
}
