/*
 * Gets a preview frame from a video at the current scrub position. As a side effect it writes the
 * video's duration into shared state, which callers read after it returns.
 */
package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import androidx.compose.runtime.MutableState

internal fun retrieveVideoFrame(
    context: Context,
    vidUri: Uri,
    videoDurationMs: MutableState<Long>,
    videoScrubMs: MutableState<Long>,
): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, vidUri)
        // Duration metadata that is missing or not a number is stored as 0.
        videoDurationMs.value = retriever.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_DURATION
        )?.toLongOrNull() ?: 0L
        // getFrameAtTime expects microseconds; fall back to the first frame if none is found
        retriever.getFrameAtTime(
            videoScrubMs.value * 1000L,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
        ) ?: retriever.getFrameAtTime(0L)
    } catch (_: Exception) {
        // Any exception from opening or reading the video gives null, and the duration state is
        // left unchanged if opening fails.
        null
    } finally {
        try {
            // The retriever is released on every path, and errors from release are ignored.
            retriever.release()
        } catch (_: Exception) {
        }
    }
}
