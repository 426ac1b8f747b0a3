package com.example.svotimestamp.ui.customstamp

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.example.svotimestamp.model.StorePreset
import com.example.svotimestamp.model.TimeSourceMode
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.network.SvoApiClient
import com.example.svotimestamp.ui.map.MapPickerDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CustomGalleryStampScreen(
    initialConfig: TimestampConfig,
    storePresets: List<StorePreset>,
    initialPhotoUris: List<Uri> = emptyList(),
    liveLat: Double,
    liveLng: Double,
    liveAddress: String,
    onConfigUpdated: (TimestampConfig) -> Unit,
    onBackToCamera: () -> Unit,
    onOpenAlbum: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Templates are loaded once while this screen stays in composition, not on each recomposition.
    val cloudTemplates = remember { TimestampPreferences.loadWatermarkTemplates(context) }

    // Editable copy of the incoming config, switched to manual time and a custom location
    val studioConfig = remember {
        // Address falls back to the live address only when the incoming one is blank, while
        // coordinates come from the config only if it already used a custom location. The flag is
        // then forced on so every later edit works on customLat/customLng.
        mutableStateOf(
            initialConfig.copy(
                sourceMode = TimeSourceMode.CUSTOM_MANUAL,
                customAddress = if (initialConfig.customAddress.isNotBlank()) initialConfig.customAddress else liveAddress,
                customLat = if (initialConfig.useCustomLocation) initialConfig.customLat else liveLat,
                customLng = if (initialConfig.useCustomLocation) initialConfig.customLng else liveLng,
                useCustomLocation = true,
                showMinimalOverlay = false
            )
        )
    }

    // Media Processing State
    val selectedUris = remember { mutableStateOf(initialPhotoUris) }
    val currentPhotoIndex = remember { mutableStateOf(0) }
    val selectedVideoUri = remember { mutableStateOf<Uri?>(null) }
    val videoDurationMs = remember { mutableStateOf(0L) }
    val videoScrubMs = remember { mutableStateOf(0L) }

    // Rendering State
    val sourcePreviewBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val renderedPreviewBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val miniMapBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val customLogoBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isProcessingSave = remember { mutableStateOf(false) }

    val currentTab = remember { mutableStateOf(0) }
    val showMapPicker = remember { mutableStateOf(false) }
    val gmapsLinkInput = remember { mutableStateOf("") }
    val isExtractingLink = remember { mutableStateOf(false) }

    // ─── Galleries Launchers ───
    val multiPhotoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Photos and video exclude each other; a new photo pick drops any selected video. An
            // empty result, as from a cancelled picker, changes nothing.
            selectedVideoUri.value = null
            selectedUris.value = uris
            // Resetting the index keeps it inside the newly picked list.
            currentPhotoIndex.value = 0
        }
    }

    val singlePhotoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            selectedVideoUri.value = null
            selectedUris.value = listOf(uri)
            currentPhotoIndex.value = 0
        }
    }

    val videoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Choosing a video clears the photo list and starts scrubbing from the first frame.
            selectedUris.value = emptyList()
            selectedVideoUri.value = uri
            videoScrubMs.value = 0L
        }
    }

    val logoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        handleLogoPicked(scope, onConfigUpdated, context, studioConfig, uri)
    }

    // ─── Custom Logo Bitmap Sync Effect ───
    LaunchedEffect(studioConfig.value.customLogoUri) {
        val uriStr = studioConfig.value.customLogoUri
        // A blank URI clears the logo instead of attempting a decode.
        if (uriStr.isNotBlank()) {
            val bmp = withContext(Dispatchers.IO) {
                decodeCustomLogo(context, studioConfig.value)
            }
            customLogoBitmap.value = bmp
        } else {
            customLogoBitmap.value = null
        }
    }

    // ─── Mini Map Bitmap Sync Effect ───
    LaunchedEffect(
        studioConfig.value.showMap,
        studioConfig.value.customLat,
        studioConfig.value.customLng,
        studioConfig.value.mapZoom,
        studioConfig.value.mapTypeSatellite
    ) {
        // Any change to the keyed map fields cancels the running fetch and restarts it, so an
        // older result is never written after a newer key.
        if (studioConfig.value.showMap) {
            val bmp = SvoApiClient.fetchMiniMapBitmap(
                studioConfig.value.customLat,
                studioConfig.value.customLng,
                studioConfig.value.mapZoom,
                studioConfig.value.mapTypeSatellite
            )
            miniMapBitmap.value = bmp
        } else {
            miniMapBitmap.value = null
        }
    }

    // ─── Media Accessor ───
    LaunchedEffect(selectedUris.value, currentPhotoIndex.value, selectedVideoUri.value, videoScrubMs.value) {
        val vidUri = selectedVideoUri.value
        if (vidUri != null) {
            val frame = withContext(Dispatchers.IO) {
                decodeVideoFrame(context, vidUri, videoDurationMs, videoScrubMs)
            }
            sourcePreviewBitmap.value = frame
        } else {
            // getOrNull yields null for an empty list or an index past the end, so a stale index
            // shows nothing instead of throwing.
            val targetUri = selectedUris.value.getOrNull(currentPhotoIndex.value)
            if (targetUri != null) {
                val bmp = withContext(Dispatchers.IO) {
                    decodePhoto(context, targetUri)
                }
                sourcePreviewBitmap.value = bmp
            } else {
                sourcePreviewBitmap.value = null
                // The render effect skips a null source, so the rendered preview has to be cleared
                // here or the last image would stay on screen.
                renderedPreviewBitmap.value = null
            }
        }
    }

    // ─── Multi-Layer Canvas Render Effect ───
    LaunchedEffect(sourcePreviewBitmap.value, studioConfig.value, miniMapBitmap.value, customLogoBitmap.value) {
        // With no source there is no render; the previous rendered bitmap stays until it is
        // cleared in the media effect.
        sourcePreviewBitmap.value?.let { rawSrc ->
            val out = withContext(Dispatchers.Default) {
                // State holders are passed rather than values, so the render reads the logo and
                // map as they are when it runs; Default suits CPU-bound drawing.
                renderPreview(context, rawSrc, studioConfig, miniMapBitmap, customLogoBitmap)
            }
            renderedPreviewBitmap.value = out
        }
    }

    Scaffold(
        topBar = { CustomGalleryStampTopBar(onBackToCamera, logoPickerLauncher, multiPhotoPicker, videoPicker) },
        bottomBar = { CustomGalleryStampSnackbar(singlePhotoPicker, scope, onConfigUpdated, context, selectedUris, selectedVideoUri, isProcessingSave, studioConfig, sourcePreviewBitmap, videoScrubMs, miniMapBitmap, customLogoBitmap, currentPhotoIndex) },
        content = { innerPadding -> CustomGalleryStampContent(selectedVideoUri, multiPhotoPicker, renderedPreviewBitmap, selectedUris, currentPhotoIndex, videoDurationMs, videoScrubMs, singlePhotoPicker, videoPicker, currentTab, storePresets, cloudTemplates, context, studioConfig, liveAddress, liveLat, liveLng, showMapPicker, scope, gmapsLinkInput, isExtractingLink, customLogoBitmap, logoPickerLauncher, innerPadding) }
    )

    // ─── Coordinate / Map Selection Modal ───
    if (showMapPicker.value) {
        // Picking a location changes customLat/customLng, which restarts the mini-map effect and
        // refetches the map.
        MapPickerDialog(
            initialLat = studioConfig.value.customLat,
            initialLng = studioConfig.value.customLng,
            onDismiss = { showMapPicker.value = false },
            onLocationSelected = { lat, lng, address ->
                studioConfig.value = studioConfig.value.copy(
                    customLat = lat,
                    customLng = lng,
                    customAddress = address,
                    useCustomLocation = true
                )
                showMapPicker.value = false
            }
        )
    }
}
