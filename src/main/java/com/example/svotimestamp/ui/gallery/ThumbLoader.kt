/*
 * Decodes a file as a downsampled thumbnail on the IO dispatcher and stores the bitmap in a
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

internal class ThumbLoader(
    private val file: File,
    private val thumb: MutableState<Bitmap?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        thumb.value = withContext(Dispatchers.IO) {
            // Decode at a quarter of the original size for the grid thumbnail.
            val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
            BitmapFactory.decodeFile(file.absolutePath, opts)
        }
    }
}
