/*
 * Decodes a file at full resolution on the IO dispatcher and publishes the resulting bitmap into a
 * Compose state holder.
 */
package com.example.svotimestamp.ui.gallery

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FullBitmapLoader(
    private val file: File,
    private val fullBitmap: MutableState<Bitmap?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The state is written only after the IO context returns; if decoding fails, null is
        // stored.
        fullBitmap.value = withContext(Dispatchers.IO) {
            BitmapFactory.decodeFile(file.absolutePath)
        }
    }
}
