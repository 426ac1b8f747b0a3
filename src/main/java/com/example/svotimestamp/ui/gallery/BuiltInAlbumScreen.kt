package com.example.svotimestamp.ui.gallery

import android.net.Uri
import androidx.compose.runtime.Composable

/**
 * The grid of stamped photos in the app's album folder.
 */
@Composable
fun BuiltInAlbumScreen(
    onBack: () -> Unit,
    onImportExternalToStudio: (Uri?) -> Unit
) {
    TODO("issue 7")
}
