package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.svotimestamp.model.TimestampConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Read and write accessors for the screen's remembered state values.
internal fun MutableState<TimestampConfig>.readStudioConfig(): TimestampConfig = value
/**
 * Writers for the photo list, index, video URI, scrub position, bitmaps, tab and map picker are
 * private, so only this file can replace those values. Config, video duration, save flag and
 * link-extraction flag can be written from elsewhere in the module.
 */
internal fun MutableState<TimestampConfig>.writeStudioConfig(value: TimestampConfig) { this.value = value }
internal fun MutableState<List<Uri>>.readSelectedUris(): List<Uri> = value
private fun MutableState<List<Uri>>.writeSelectedUris(value: List<Uri>) { this.value = value }
internal fun MutableState<Int>.readCurrentPhotoIndex(): Int = value
private fun MutableState<Int>.writeCurrentPhotoIndex(value: Int) { this.value = value }
internal fun MutableState<Uri?>.readSelectedVideoUri(): Uri? = value
private fun MutableState<Uri?>.writeSelectedVideoUri(value: Uri?) { this.value = value }
private fun MutableState<Long>.readVideoDurationMs(): Long = value
internal fun MutableState<Long>.writeVideoDurationMs(value: Long) { this.value = value }
internal fun MutableState<Long>.readVideoScrubMs(): Long = value
private fun MutableState<Long>.writeVideoScrubMs(value: Long) { this.value = value }
internal fun MutableState<Bitmap?>.readSourcePreviewBitmap(): Bitmap? = value
private fun MutableState<Bitmap?>.writeSourcePreviewBitmap(value: Bitmap?) { this.value = value }
private fun MutableState<Bitmap?>.readRenderedPreviewBitmap(): Bitmap? = value
private fun MutableState<Bitmap?>.writeRenderedPreviewBitmap(value: Bitmap?) { this.value = value }
internal fun MutableState<Bitmap?>.readMiniMapBitmap(): Bitmap? = value
private fun MutableState<Bitmap?>.writeMiniMapBitmap(value: Bitmap?) { this.value = value }
internal fun MutableState<Bitmap?>.readCustomLogoBitmap(): Bitmap? = value
private fun MutableState<Bitmap?>.writeCustomLogoBitmap(value: Bitmap?) { this.value = value }
private fun MutableState<Boolean>.readIsProcessingSave(): Boolean = value
internal fun MutableState<Boolean>.writeIsProcessingSave(value: Boolean) { this.value = value }
private fun MutableState<Int>.readCurrentTab(): Int = value
private fun MutableState<Int>.writeCurrentTab(value: Int) { this.value = value }
private fun MutableState<Boolean>.readShowMapPicker(): Boolean = value
private fun MutableState<Boolean>.writeShowMapPicker(value: Boolean) { this.value = value }
internal fun MutableState<String>.readGmapsLinkInput(): String = value
private fun MutableState<String>.writeGmapsLinkInput(value: String) { this.value = value }
private fun MutableState<Boolean>.readIsExtractingLink(): Boolean = value
internal fun MutableState<Boolean>.writeIsExtractingLink(value: Boolean) { this.value = value }

// Result handler of the logo picker; a cancelled pick delivers null and is ignored.
private fun onLogoPicked(
    scope: CoroutineScope,
    onConfigUpdated: (TimestampConfig) -> Unit,
    context: Context,
    studioConfig: MutableState<TimestampConfig>,
    uri: Uri?
) {
    if (uri != null) {
        // The update runs later on the caller's scope, not inside the picker result callback.
        scope.launch {
            // The config is read inside the coroutine, so the copy is based on whatever config is
            // current when it runs, not when the picker returned.
            val updated = studioConfig.readStudioConfig().copy(customLogoUri = uri.toString())
            // The state is written before the callback, so the listener and the screen both get
            // the same updated instance.
            studioConfig.writeStudioConfig(updated)
            onConfigUpdated(updated)
        }
    }
}

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults.topAppBarColors are experimental
 * Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun customGalleryStampTopBar(
    onBackToCamera: () -> Unit,
    logoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    multiPhotoPicker: ManagedActivityResultLauncher<String, List<Uri>>,
    videoPicker: ManagedActivityResultLauncher<String, Uri?>
) {
    // The container color matches the bottom bar's Surface, so both bars share one background.
    TopAppBar(
        title = { Text(text = "Custom Photo Studio", color = Color.White, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = onBackToCamera) {
                Icon(
                    imageVector = Icons.Rounded.ArrowBack,
                    contentDescription = "Back to Camera",
                    tint = Color.White
                )
            }
        },
        actions = {
            TextButton(onClick = {
                logoPickerLauncher.launch("image/*")
            }) {
                Text("Logo", color = Color.White, fontWeight = FontWeight.Bold)
            }
            TextButton(onClick = {
                multiPhotoPicker.launch("image/*")
            }) {
                Text("Gallery", color = Color.White, fontWeight = FontWeight.Bold)
            }
            TextButton(onClick = {
                videoPicker.launch("video/*")
            }) {
                Text("Video", color = Color.White, fontWeight = FontWeight.Bold)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color(0xFF0F172A)
        )
    )
}

/**
 * This only wraps the shared content in an elevated Surface. All state is owned by the caller and
 * passed through unchanged.
 */
@Composable
fun customGalleryStampBottomBar(
    singlePhotoPicker: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    onConfigUpdated: (TimestampConfig) -> Unit,
    context: Context,
    selectedUris: MutableState<List<Uri>>,
    selectedVideoUri: MutableState<Uri?>,
    isProcessingSave: MutableState<Boolean>,
    studioConfig: MutableState<TimestampConfig>,
    sourcePreviewBitmap: MutableState<Bitmap?>,
    videoScrubMs: MutableState<Long>,
    miniMapBitmap: MutableState<Bitmap?>,
    customLogoBitmap: MutableState<Bitmap?>,
    currentPhotoIndex: MutableState<Int>
) {
    Surface(
        color = Color(0xFF0F172A),
        shadowElevation = 12.dp
    ) {
        // Arguments are passed by position, so they must follow customGalleryStampContent's
        // parameter order. Three of them are MutableState<Bitmap?>, so swapping those still
        // compiles but mixes up the preview, mini-map and logo.
        customGalleryStampContent(
            singlePhotoPicker,
            scope,
            onConfigUpdated,
            context,
            selectedUris,
            selectedVideoUri,
            isProcessingSave,
            studioConfig,
            sourcePreviewBitmap,
            videoScrubMs,
            miniMapBitmap,
            customLogoBitmap,
            currentPhotoIndex
        )
    }
}
