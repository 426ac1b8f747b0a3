/*
 * Builds a Compose studio screen where the user picks one photo, a batch of photos or a video from
 * storage, edits a timestamp configuration and sees the stamp drawn on a live preview before
 * saving or exporting. All state lives in remembered MutableState holders created in
 * CustomGalleryStampScreen and passed by reference to the top bar, bottom bar, preview content and
 * settings panel, which read and write them in place. A chain of LaunchedEffects turns that state
 * into pixels: a pick or scrub loads a source bitmap on the IO dispatcher, config changes reload
 * the logo or refetch the mini map, and any change to source, config, map or logo re-renders the
 * stamped preview on the Default dispatcher. Settings edits write a new config through copy(), so
 * each one changes the render effect's key. Saving and exporting launch coroutines on the screen's
 * scope that work from the same state holders.
 */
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
import android.content.Context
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.ui.layout.ContentScale
import java.util.Locale
import androidx.compose.ui.graphics.asImageBitmap
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.Toast
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.ColorOption
import com.example.svotimestamp.model.applyWatermarkTemplate
import com.example.svotimestamp.model.WatermarkTemplate
import java.util.Calendar
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.example.svotimestamp.model.STAMP_COLOR_OPTIONS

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
    // Tied to this composition, so coroutines launched from it for saving, exporting, logo upload
    // or link extraction are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Loaded once when the screen enters composition, with no remember keys, so templates stored
    // later only appear after the screen is recreated. The Template tab indexes this same list, so
    // its indices stay valid for applyCloudTemplate.
    val cloudTemplates = remember { TimestampPreferences.loadWatermarkTemplates(context) }

    // Editable copy of the incoming config, switched to manual time and a custom location
    val studioConfig = remember {
        // Address and coordinates come from the config only if it already used a custom location,
        // else from the live fix; a blank custom address also falls back to the live one. The flag
        // is then forced on so every later edit works on customLat/customLng.
        mutableStateOf(
            initialConfig.copy(
                timeSourceMode = TimeSourceMode.CUSTOM_MANUAL,
                customAddress = if (initialConfig.useCustomLocation && initialConfig.customAddress.isNotBlank()) initialConfig.customAddress else liveAddress,
                customLat = if (initialConfig.useCustomLocation) initialConfig.customLat else liveLat,
                customLng = if (initialConfig.useCustomLocation) initialConfig.customLng else liveLng,
                useCustomLocation = true
            )
        )
    }

    // Media Processing State
    val selectedUris = remember { mutableStateOf(initialPhotoUris) }
    // Index into selectedUris of the photo that is shown and stamped. Every photo pick resets it
    // to 0, the pager keeps it within 0..lastIndex, and the media effect reads through getOrNull,
    // so an out-of-range index yields no source rather than a crash.
    val currentPhotoIndex = remember { mutableStateOf(0) }
    // Photo and video modes exclude each other: the video picker empties selectedUris and each
    // photo picker sets this back to null. The media effect checks this URI first, so a stale
    // value here would hide any newly picked photos.
    val selectedVideoUri = remember { mutableStateOf<Uri?>(null) }
    // Length of the selected video in milliseconds. The scrubber overlay is only drawn while this
    // is above zero, and it is handed to retrieveVideoFrame together with the scrub position.
    val videoDurationMs = remember { mutableStateOf(0L) }
    // Position in milliseconds of the video frame to stamp. The slider writes it on every drag
    // step, and each new value restarts the media effect, which fetches that frame. A new video
    // resets it to 0.
    val videoScrubMs = remember { mutableStateOf(0L) }

    // Rendering State
    val sourcePreviewBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // The source with the stamp drawn on. The preview box shows it whenever it is non-null and
    // shows the picker panel otherwise, which is why every picker clears it.
    val renderedPreviewBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Mini map image fed to the renderer; it is set to null whenever showMap is off, so no map is
    // drawn.
    val miniMapBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Decoded logo for the current customLogoUri. The renderer draws it and the Logo section of
    // the settings panel shows it as a thumbnail.
    val customLogoBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // True while a save or export is running. It disables both bottom buttons and swaps the save
    // label for a spinner; finishGallerySave and shareStampedPhoto both receive this holder.
    val isProcessingSave = remember { mutableStateOf(false) }

    // Selected settings tab: 0 store presets, 1 templates, and any other value the custom panel.
    val currentTab = remember { mutableStateOf(0) }
    // Controls whether MapPickerDialog is drawn after the Scaffold; the Pick on Map button sets it
    // and the dialog clears it on dismiss or selection.
    val showMapPicker = remember { mutableStateOf(false) }
    // Raw text of the map link field. Extraction returns early while it is blank.
    val gmapsLinkInput = remember { mutableStateOf("") }
    // True while a map link is being extracted; it disables the Extract button and shows a spinner
    // inside it.
    val isExtractingLink = remember { mutableStateOf(false) }

    // ─── Galleries Launchers ───
    val multiPhotoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Leaving video mode: the media effect checks the video URI before the photo list, so
            // it must be cleared or the new photos would be ignored.
            selectedVideoUri.value = null
            selectedUris.value = uris
            // A pick that fails to decode must not leave the last stamped image on screen.
            renderedPreviewBitmap.value = null
            // Reset so the first new photo is shown; the old index could point past the end of a
            // shorter list.
            currentPhotoIndex.value = 0
        }
    }

    // GetContent delivers one URI, or null when the pick is cancelled. The URI is wrapped in a
    // one-item list, so the rest of the screen treats it as a batch of one.
    val singlePhotoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            selectedVideoUri.value = null
            selectedUris.value = listOf(uri)
            // Same clearing as the batch picker, so the picker panel shows until the new photo has
            // been decoded and stamped.
            renderedPreviewBitmap.value = null
            currentPhotoIndex.value = 0
        }
    }

    // Video picks use the same GetContent contract; only the MIME filter passed at launch differs.
    val videoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // Emptying the photo list hides the photo pager and makes the EXIF button find no
            // photo, since both read selectedUris.
            selectedUris.value = emptyList()
            selectedVideoUri.value = uri
            renderedPreviewBitmap.value = null
            // A new video starts scrubbing from its first frame; the old position could lie beyond
            // the new video's end.
            videoScrubMs.value = 0L
        }
    }

    // Hands the picked URI to uploadCustomGalleryLogo together with the config state and the
    // caller's callback, inside a coroutine on the screen's scope. The logo effect below reacts
    // once customLogoUri on the config changes. A cancelled pick delivers null and does nothing.
    val logoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) scope.launch { uploadCustomGalleryLogo(uri, onConfigUpdated, context, studioConfig) }
    }

    // ─── Custom Logo Bitmap Sync Effect ───
    LaunchedEffect(studioConfig.value.customLogoUri) {
        // Keyed only on the URI string, so text, colour or location edits never reload the logo. A
        // new URI cancels any load still running for the old one, and withContext then drops the
        // stale bitmap.
        val uriStr = studioConfig.value.customLogoUri
        // A blank URI means no logo, and the bitmap is cleared so the next render leaves the logo
        // out.
        if (uriStr.isNotBlank()) {
            customLogoBitmap.value = withContext(Dispatchers.IO) {
                loadStudioCustomLogo(context, studioConfig)
            }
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
        // Keyed on exactly the five fields that change the map image, so edits to text, colour or
        // order do not trigger a new fetch. Coordinates come from customLat and customLng, which
        // are in use because the screen forces useCustomLocation on.
        if (studioConfig.value.showMap) {
            miniMapBitmap.value = SvoApiClient.fetchMiniMapBitmap(
                studioConfig.value.customLat,
                studioConfig.value.customLng,
                studioConfig.value.mapZoom,
                studioConfig.value.mapTypeSatellite
            )
        } else {
            // Turning the map off clears the bitmap, which is a render key, so the preview is
            // redrawn without it.
            miniMapBitmap.value = null
        }
    }

    // ─── Media Accessor ───
    LaunchedEffect(selectedUris.value, currentPhotoIndex.value, selectedVideoUri.value, videoScrubMs.value) {
        // Video takes priority over photos. The pickers never leave both set, so this order only
        // matters for which branch handles the current mode.
        val vidUri = selectedVideoUri.value
        if (vidUri != null) {
            // Runs on IO. A scrub that arrives before the frame is ready restarts this effect, and
            // withContext then throws on return instead of writing the stale frame into state.
            sourcePreviewBitmap.value = withContext(Dispatchers.IO) {
                retrieveVideoFrame(context, vidUri, videoDurationMs, videoScrubMs)
            }
        } else {
            // getOrNull returns null for an empty list or an index past the end, which drops into
            // the clearing branch instead of throwing.
            val targetUri = selectedUris.value.getOrNull(currentPhotoIndex.value)
            if (targetUri != null) {
                sourcePreviewBitmap.value = withContext(Dispatchers.IO) {
                    decodeFrameBitmap(context, targetUri)
                }
            } else {
                // Both bitmaps are cleared here; besides the pickers this is the only place that
                // clears the rendered preview, so an empty selection brings back the picker panel.
                sourcePreviewBitmap.value = null
                renderedPreviewBitmap.value = null
            }
        }
    }

    // ─── Multi-Layer Canvas Render Effect ───
    LaunchedEffect(sourcePreviewBitmap.value, studioConfig.value, miniMapBitmap.value, customLogoBitmap.value) {
        // With no source there is no render; the previous rendered bitmap stays until it is
        // cleared in the media effect or by a new pick.
        sourcePreviewBitmap.value?.let { rawSrc ->
            renderedPreviewBitmap.value = withContext(Dispatchers.Default) {
                // Passes the state holders rather than their values, so the renderer reads the
                // current config, map and logo. All of them are effect keys, so any change to them
                // starts a fresh render and cancels one still running.
                renderStampedBitmap(context, rawSrc, studioConfig, miniMapBitmap, customLogoBitmap)
            }
        }
    }

    // All three slots get the same state holders, so a pick in the top bar, an edit in the panel
    // or a save in the bottom bar is seen by the other slots on the next recomposition.
    Scaffold(
        topBar = { customGalleryStampTopBar(onBackToCamera, logoPickerLauncher, multiPhotoPicker, videoPicker) },
        bottomBar = { customGalleryStampBottomBar(singlePhotoPicker, scope, onConfigUpdated, context, selectedUris, selectedVideoUri, isProcessingSave, studioConfig, sourcePreviewBitmap, videoScrubMs, miniMapBitmap, customLogoBitmap, currentPhotoIndex) },
        content = { innerPadding -> CustomGalleryStampContent(selectedVideoUri, multiPhotoPicker, renderedPreviewBitmap, selectedUris, currentPhotoIndex, videoDurationMs, videoScrubMs, singlePhotoPicker, videoPicker, currentTab, storePresets, cloudTemplates, context, studioConfig, liveAddress, liveLat, liveLng, showMapPicker, scope, gmapsLinkInput, isExtractingLink, customLogoBitmap, logoPickerLauncher, innerPadding) }
    )

    // ─── Coordinate / Map Selection Modal ───
    if (showMapPicker.value) {
        // Opens at the current custom coordinates. A selection writes coordinates and address in
        // one copy, which changes the mini map effect's keys and the render's key, and then closes
        // the dialog.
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

// Read and write accessors for the screen's remembered state values.
internal fun MutableState<TimestampConfig>.readStudioConfig(): TimestampConfig = value
/**
 * Assigning through MutableState notifies readers, so composables that read the value recompose
 * and effects keyed on it restart.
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
    // The write is deferred to a coroutine on the composition's scope; the config is read again
    // inside, so it builds on the latest edits rather than on the value at pick time.
    if (uri != null) {
        scope.launch {
            // Only the URI string is stored; the logo effect in CustomGalleryStampScreen loads the
            // bitmap once it sees the new value.
            val updated = studioConfig.readStudioConfig().copy(customLogoUri = uri.toString())
            studioConfig.writeStudioConfig(updated)
            // The caller receives the same updated config that was just written locally.
            onConfigUpdated(updated)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun customGalleryStampTopBar(
    onBackToCamera: () -> Unit,
    logoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    multiPhotoPicker: ManagedActivityResultLauncher<String, List<Uri>>,
    videoPicker: ManagedActivityResultLauncher<String, Uri?>
) {
    // Each of the three actions starts a picker with a MIME filter: logo and Gallery take images,
    // Video takes videos. Their results land in the launcher callbacks in
    // CustomGalleryStampScreen, which reset the preview and selection.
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
    // A dark surface with elevation sets the bar apart from the white settings panel above it.
    Surface(
        color = Color(0xFF0F172A),
        shadowElevation = 12.dp
    ) {
        // Arguments are passed by position, so they must follow CustomGalleryStampBottomButtons'
        // parameter order. Three of them are MutableState<Bitmap?>, so swapping those still
        // compiles but mixes up the preview, mini-map and logo.
        CustomGalleryStampBottomButtons(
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

// Bottom bar of CustomGalleryStampScreen: the generate-and-save button and the save-image button,
// with the click handlers they start.
@Composable
private fun CustomGalleryStampBottomButtons(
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
    // ========================================================================
    // 📑 DUA BUTTON UTAMA BAWAH
    // ========================================================================
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Computed during composition, so both buttons switch from picking to saving on the
        // recomposition after a pick lands.
        val hasMedia = selectedUris.value.isNotEmpty() || selectedVideoUri.value != null

        // The wider of the two buttons, with weight 1.3 against 0.85. It stays enabled without
        // media so it can open the single-photo picker; only a running save or export disables it.
        Button(
            onClick = {
                // Without media the button opens the picker instead of saving
                if (!hasMedia) singlePhotoPicker.launch("image/*")
                else scope.launch {
                    // Gets the video and photo selections, the current frame source, the scrub
                    // position, both overlay bitmaps and the processing flag that gates both
                    // buttons. It runs in a coroutine on the screen's scope.
                    finishGallerySave(
                        onConfigUpdated, context, isProcessingSave, studioConfig, selectedVideoUri,
                        sourcePreviewBitmap, videoScrubMs, miniMapBitmap, customLogoBitmap, selectedUris
                    )
                }
            },
            modifier = Modifier.weight(1.3f).height(50.dp),
            enabled = !isProcessingSave.value,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF0EA5E9),
                contentColor = Color.Unspecified,
                disabledContainerColor = Color.Unspecified,
                disabledContentColor = Color.Unspecified
            )
        ) {
            // While processing, the button shows a spinner and a progress text in place of its
            // icon and label.
            if (isProcessingSave.value) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Memproses...", color = Color.White)
            } else {
                Icon(Icons.Default.SaveAlt, contentDescription = null, tint = Color.White)
                Spacer(modifier = Modifier.width(6.dp))
                // The label follows the selection: a video wins, then more than one photo shows
                // the count, so 4 selected photos give "(4 Foto)", and a single photo gets the
                // plain label.
                val btnLabel = when {
                    selectedVideoUri.value != null -> "Generate Frame Video & Simpan"
                    selectedUris.value.size > 1 -> "Generate & Simpan (${selectedUris.value.size} Foto)"
                    else -> "Generate & Simpan Foto"
                }
                Text(btnLabel, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Exports one image. Unlike the save button it takes currentPhotoIndex, and it is enabled
        // only when media is present and nothing is processing.
        Button(
            onClick = {
                if (!hasMedia) singlePhotoPicker.launch("image/*")
                else scope.launch { shareStampedPhoto(context, isProcessingSave, selectedVideoUri, sourcePreviewBitmap, selectedUris, currentPhotoIndex, studioConfig, miniMapBitmap, customLogoBitmap) }
            },
            modifier = Modifier.weight(0.85f).height(50.dp),
            enabled = !isProcessingSave.value && hasMedia,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF10B981),
                contentColor = Color.Unspecified,
                disabledContainerColor = Color.Unspecified,
                disabledContentColor = Color.Unspecified
            )
        ) {
            Icon(Icons.Default.Image, contentDescription = null, tint = Color.White)
            Spacer(modifier = Modifier.width(4.dp))
            Text("Simpan Image", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun CustomGalleryStampContent(
    selectedVideoUri: MutableState<Uri?>,
    multiPhotoPicker: ManagedActivityResultLauncher<String, *>,
    renderedPreviewBitmap: MutableState<Bitmap?>,
    selectedUris: MutableState<List<Uri>>,
    currentPhotoIndex: MutableState<Int>,
    videoDurationMs: MutableState<Long>,
    videoScrubMs: MutableState<Long>,
    singlePhotoPicker: ManagedActivityResultLauncher<String, *>,
    videoPicker: ManagedActivityResultLauncher<String, *>,
    currentTab: MutableState<Int>,
    storePresets: List<StorePreset>,
    cloudTemplates: List<WatermarkTemplate>,
    context: Context,
    studioConfig: MutableState<TimestampConfig>,
    liveAddress: String,
    liveLat: Double,
    liveLng: Double,
    showMapPicker: MutableState<Boolean>,
    scope: CoroutineScope,
    gmapsLinkInput: MutableState<String>,
    isExtractingLink: MutableState<Boolean>,
    customLogoBitmap: MutableState<Bitmap?>,
    logoPickerLauncher: ManagedActivityResultLauncher<String, *>,
    innerPadding: PaddingValues
) {
    // A fixed-height preview at the top, then the tab row, then a Surface with weight(1f) that
    // takes whatever height is left for the settings.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0F19))
            .padding(innerPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // ====================================================================
        // MODULAR TOP PREVIEW COMPONENT AREA (Sticks to top edge like WYSIWYG Preview)
        // ====================================================================
        val topHeight = if (selectedVideoUri.value != null) 295.dp else 265.dp


        // topHeight gives this box 30 dp more in video mode, where the scrubber overlays its
        // bottom edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(topHeight)
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // Read into a local once so the null check smart-casts to a non-null Bitmap.
            val renderedBmp = renderedPreviewBitmap.value

            // The stamped preview and its overlays appear only once a render exists. The picker
            // panel in the else branch shows otherwise, including while a fresh pick is still
            // decoding, since the pickers clear this bitmap.
            if (renderedBmp != null) {
                Image(
                    bitmap = renderedBmp.asImageBitmap(),
                    contentDescription = "Preview Timestamp Kustom",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )

            // Display dynamic photo traversal index indicator if multiple images batch selected
            if (selectedUris.value.size > 1) {
                // Only drawn for batches of two or more. Moving the index restarts the media
                // effect, which decodes that photo and so triggers a new render.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 8.dp)
                        .background(Color(0xAA000000), RoundedCornerShape(20.dp))
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Disabled at index 0; the guard in onClick repeats that bound.
                    IconButton(
                        onClick = {
                            if (currentPhotoIndex.value > 0) currentPhotoIndex.value--
                        },
                        modifier = Modifier.size(28.dp),
                        enabled = currentPhotoIndex.value > 0
                    ) { previousIcon() }

                    // Shows the 1-based position, so index 2 in a batch of 5 reads as 3 of 5.
                    Text(
                            text = "Foto ${currentPhotoIndex.value + 1} dari ${selectedUris.value.size}",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )

                    // Enabled only below lastIndex, so the index never runs past the list.
                    IconButton(
                        onClick = {
                            if (currentPhotoIndex.value < selectedUris.value.lastIndex) currentPhotoIndex.value++
                        },
                        modifier = Modifier.size(28.dp),
                        enabled = currentPhotoIndex.value < selectedUris.value.lastIndex
                    ) { nextIcon() }
                }
            }

            // 🎬 Tampilkan indikator durasi video dan slider scrubbing frame stempel video yang cantik di atas preview
            if (selectedVideoUri.value != null && videoDurationMs.value > 0L) {
                // Drawn only in video mode with a known duration, overlaid on the bottom of the
                // preview.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color(0xCC0F172A)) // Mewah transparan hitam gelap
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Milliseconds shown as seconds with one decimal, so 12345 ms gives 12.3.
                        // Locale.US keeps the decimal separator a dot on any device.
                        Text(
                            text = "🎬 Scrubber Frame Video: ${String.format(Locale.US, "%.1f dtk", videoScrubMs.value / 1000f)}",
                            color = Color(0xFF34D399),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Durasi: ${String.format(Locale.US, "%.1f dtk", videoDurationMs.value / 1000f)}",
                            color = Color.LightGray,
                            fontSize = 11.sp
                        )
                    }
                    // Each drag step writes a new scrub position and restarts the media effect.
                    // The range is at least 0..100, so a very short duration such as 40 ms still
                    // gives the slider a non-empty range.
                    Slider(
                        value = videoScrubMs.value.toFloat(),
                        onValueChange = { videoScrubMs.value = it.toLong() },
                        valueRange = 0f..videoDurationMs.value.toFloat().coerceAtLeast(100f),
                        modifier = Modifier.height(26.dp)
                    )
                }
            }
            } else {
                // Media picker panel shown while no preview has been rendered
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { multiPhotoPicker.launch("image/*") }
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.AddPhotoAlternate, null, modifier = Modifier.size(50.dp), tint = Color(0xFF38BDF8))
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Upload Foto / Video dari Penyimpanan",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Pilih 1 foto, banyak foto (batch), atau video dari galeri untuk ditimpa timestamp kustom",
                        color = Color(0xFF94A3B8),
                        fontSize = 11.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The same three pickers as the top bar, offered while nothing is shown:
                        // one photo, a batch, or a video.
                        Button(
                            onClick = { singlePhotoPicker.launch("image/*") },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0EA5E9))
                        ) {
                            singleButtonLabel()
                        }
                        OutlinedButton(
                            onClick = { multiPhotoPicker.launch("image/*") }
                        ) {
                            multiButtonLabel()
                        }
                        OutlinedButton(
                            onClick = { videoPicker.launch("video/*") }
                        ) {
                            videoButtonLabel()
                        }
                    }
                }
            }
        }

        // ====================================================================
        // TABS FOR CUSTOMIZING SETTINGS (STORE PRESETS VS CLOUD VS CUSTOM)
        // ====================================================================
        TabRow(
            selectedTabIndex = currentTab.value,
            containerColor = Color(0xFF131B2E),
            contentColor = Color(0xFF38BDF8)
        ) {
            // Tab indices match the when in CustomGalleryStampSurfaceContent: 0 presets, 1
            // templates, 2 the custom panel.
            Tab(selected = currentTab.value == 0, onClick = { currentTab.value = 0 }, text = tab0Label)
            Tab(selected = currentTab.value == 1, onClick = { currentTab.value = 1 }, text = tab1Label)
            Tab(selected = currentTab.value == 2, onClick = { currentTab.value = 2 }, text = tab2Label)
        }

        // ====================================================================
        // DYNAMIC CONFIGURATION DETAILS (Tab Contents)
        // ====================================================================
        Surface(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            color = Color.White
        ) {
           // Gets the settings state together with the logo launcher and the scope it needs for
           // logo picks and link extraction.
           CustomGalleryStampSurfaceContent(
            storePresets = storePresets,
            cloudTemplates = cloudTemplates,
            context = context,
            currentTab = currentTab,
            studioConfig = studioConfig,
            selectedUris = selectedUris,
            currentPhotoIndex = currentPhotoIndex,
            liveAddress = liveAddress,
            liveLat = liveLat,
            liveLng = liveLng,
            showMapPicker = showMapPicker,
            scope = scope,
            gmapsLinkInput = gmapsLinkInput,
            isExtractingLink = isExtractingLink,
            customLogoBitmap = customLogoBitmap,
            logoPickerLauncher = logoPickerLauncher
        )
        }
    }
}

// Helper actions for the gallery stamp screen: date and time pickers, EXIF time import,
// location and template application, colour and text order changes.

// ── Shared Helper Functions ──

private fun showCustomDatePicker(context: Context, studioConfig: MutableState<TimestampConfig>) {
    // DatePickerDialog counts months 0..11 while customMonth is 1-based, so the initial month
    // subtracts 1 and the callback adds it back; customMonth 3 opens at index 2. coerceIn keeps a
    // month of 0 or 13 from opening at -1 or 12. Picking a date also forces manual time mode.
    DatePickerDialog(
        context,
        { _, year, month, day ->
            studioConfig.value = studioConfig.value.copy(
                timeSourceMode = TimeSourceMode.CUSTOM_MANUAL,
                customYear = year,
                customMonth = month + 1,
                customDay = day
            )
        },
        studioConfig.value.customYear,
        (studioConfig.value.customMonth - 1).coerceIn(0, 11),
        studioConfig.value.customDay
    ).show()
}

private fun showCustomTimePicker(context: Context, studioConfig: MutableState<TimestampConfig>) {
    // The final true opens the picker in 24-hour mode, matching customHour's 0..23 range. Seconds
    // are left as they are.
    TimePickerDialog(
        context,
        { _, hour, minute ->
            studioConfig.value = studioConfig.value.copy(
                timeSourceMode = TimeSourceMode.CUSTOM_MANUAL,
                customHour = hour,
                customMinute = minute
            )
        },
        studioConfig.value.customHour,
        studioConfig.value.customMinute,
        true
    ).show()
}

private fun applyExifDateFromPhoto(
    context: Context,
    selectedUris: MutableState<List<Uri>>,
    currentPhotoIndex: MutableState<Int>,
    studioConfig: MutableState<TimestampConfig>
) {
    // EXIF is read only from photos; in video mode selectedUris is empty, so nothing happens and
    // no toast is shown.
    val currentUri = selectedUris.value.getOrNull(currentPhotoIndex.value)
    if (currentUri != null) {
        val meta = TimestampRenderer.readExifFromUri(context, currentUri)
        // dateTimeMillis is null when the photo has no EXIF time, which shows the second toast and
        // leaves the config unchanged.
        if (meta.dateTimeMillis != null) {
            // Calendar.getInstance uses the device's default time zone, so the millisecond value
            // is split into local calendar fields.
            val cal = Calendar.getInstance()
            cal.timeInMillis = meta.dateTimeMillis
            // Calendar months are 0-based and customMonth is 1-based, hence the +1. Unlike the
            // pickers, this also sets seconds.
            studioConfig.value = studioConfig.value.copy(
                timeSourceMode = TimeSourceMode.CUSTOM_MANUAL,
                customYear = cal.get(Calendar.YEAR),
                customMonth = cal.get(Calendar.MONTH) + 1,
                customDay = cal.get(Calendar.DAY_OF_MONTH),
                customHour = cal.get(Calendar.HOUR_OF_DAY),
                customMinute = cal.get(Calendar.MINUTE),
                customSecond = cal.get(Calendar.SECOND)
            )
            Toast.makeText(context, "Waktu diambil dari EXIF asli foto: ${meta.dateTimeRaw}", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Foto ini tidak memiliki metadata waktu EXIF", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Copies the live fix into the custom fields, replacing any typed address, and leaves
 * selectedPresetCode as it was.
 */
private fun applyLiveAddress(liveAddress: String, liveLat: Double, liveLng: Double, studioConfig: MutableState<TimestampConfig>) {
    studioConfig.value = studioConfig.value.copy(
        useCustomLocation = true,
        customAddress = liveAddress,
        customLat = liveLat,
        customLng = liveLng
    )
}

private fun extractLinkFromGmaps(
    scope: CoroutineScope,
    gmapsLinkInput: MutableState<String>,
    context: Context,
    isExtractingLink: MutableState<Boolean>,
    studioConfig: MutableState<TimestampConfig>
) {
    // A blank link returns before the flag is set, so the button never shows a spinner for it.
    if (gmapsLinkInput.value.isBlank()) return
    // Runs in a coroutine on the screen's scope; extractCoordinatesFromLink receives the flag and
    // the config state it works with.
    scope.launch {
        extractCoordinatesFromLink(context, isExtractingLink, gmapsLinkInput, studioConfig)
    }
}

private fun applyCloudTemplate(
    cloudTemplates: List<WatermarkTemplate>,
    context: Context,
    studioConfig: MutableState<TimestampConfig>,
    idx: Int
) {
    // idx comes from forEachIndexed over this same list in the Template tab, so it is within
    // range.
    val tpl = cloudTemplates[idx]
    // The returned config replaces the current one in a single write, so the render restarts once
    // for the whole template.
    studioConfig.value = studioConfig.value.applyWatermarkTemplate(tpl)
    Toast.makeText(context, "Template '${tpl.templateName}' diterapkan!", Toast.LENGTH_SHORT).show()
}

private fun applyColorOption(opt: ColorOption, studioConfig: MutableState<TimestampConfig>) {
    // Only the text colour changes; the swatch row marks the option whose colorInt equals
    // textColor.
    studioConfig.value = studioConfig.value.copy(textColor = opt.colorInt)
}

/**
 * Swaps the line at idx with the one above it. idx must be at least 1, or list[idx - 1] throws;
 * the up arrow is disabled at 0. Order A, B, C with idx 2 becomes A, C, B.
 */
private fun moveTextOrderUp(idx: Int, studioConfig: MutableState<TimestampConfig>) {
    val config = studioConfig.value
    // toMutableList makes a new list, so the old config keeps its order and the copied config
    // differs from it, which restarts the render.
    val list = config.textOrder.toMutableList()
    val temp = list[idx - 1]
    list[idx - 1] = list[idx]
    list[idx] = temp
    studioConfig.value = config.copy(textOrder = list)
}

/**
 * Mirror of moveTextOrderUp: swaps idx with the line below, so idx must be below lastIndex. Order
 * A, B, C with idx 0 becomes B, A, C.
 */
private fun moveTextOrderDown(idx: Int, studioConfig: MutableState<TimestampConfig>) {
    val config = studioConfig.value
    val list = config.textOrder.toMutableList()
    val temp = list[idx + 1]
    list[idx + 1] = list[idx]
    list[idx] = temp
    studioConfig.value = config.copy(textOrder = list)
}

// ── Settings panel under the tab row ──

@Composable
private fun CustomGalleryStampSurfaceContent(
    storePresets: List<StorePreset>,
    cloudTemplates: List<WatermarkTemplate>,
    context: Context,
    currentTab: MutableState<Int>,
    studioConfig: MutableState<TimestampConfig>,
    selectedUris: MutableState<List<Uri>>,
    currentPhotoIndex: MutableState<Int>,
    liveAddress: String,
    liveLat: Double,
    liveLng: Double,
    showMapPicker: MutableState<Boolean>,
    scope: CoroutineScope,
    gmapsLinkInput: MutableState<String>,
    isExtractingLink: MutableState<Boolean>,
    customLogoBitmap: MutableState<Bitmap?>,
    logoPickerLauncher: ManagedActivityResultLauncher<String, *>
) {
    // cfg is the value read for this recomposition and drives what is displayed; click handlers
    // read studioConfig.value again, so each edit copies the newest config.
    val cfg = studioConfig.value
    // The panel only gets the height left under the preview, so it scrolls on its own.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        when (currentTab.value) {
            0 -> {
                // An empty list shows a hint in place of choices.
                if (storePresets.isEmpty()) PanelHint("Belum ada preset toko. Sinkronkan dari kamera.")
                // A preset counts as selected when its code equals selectedPresetCode on the
                // config.
                storePresets.forEach { preset ->
                    PanelChoice(
                        title = preset.name,
                        subtitle = "${preset.code} • ${preset.address}",
                        selected = cfg.selectedPresetCode == preset.code
                    ) {
                        // A preset replaces the whole location, coordinates included, so the stamp
                        // and the mini map both move to the store.
                        studioConfig.value = studioConfig.value.copy(
                            selectedPresetCode = preset.code,
                            customStoreName = preset.name,
                            customAddress = preset.address,
                            customLat = preset.lat,
                            customLng = preset.lng,
                            useCustomLocation = true
                        )
                    }
                }
            }
            1 -> {
                if (cloudTemplates.isEmpty()) PanelHint("Belum ada template watermark.")
                // Template choices are never drawn as selected; tapping one applies it by index.
                cloudTemplates.forEachIndexed { idx, tpl ->
                    PanelChoice(
                        title = tpl.templateName,
                        subtitle = "${tpl.templateCode} • ${tpl.dateFormat}",
                        selected = false
                    ) { applyCloudTemplate(cloudTemplates, context, studioConfig, idx) }
                }
            }
            else -> {
                PanelTitle("Tanggal & Waktu")
                // Zero-padded day, month and four-digit year, then 24-hour time; hour 9, minute 5,
                // second 0 shows 09:05:00.
                Text(
                    String.format(
                        Locale.US, "%02d/%02d/%04d  %02d:%02d:%02d",
                        cfg.customDay, cfg.customMonth, cfg.customYear, cfg.customHour, cfg.customMinute, cfg.customSecond
                    ),
                    color = PANEL_TEXT,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { showCustomDatePicker(context, studioConfig) }) { Text("Tanggal", fontSize = 12.sp) }
                    OutlinedButton(onClick = { showCustomTimePicker(context, studioConfig) }) { Text("Jam", fontSize = 12.sp) }
                    // Takes the time from the EXIF of the photo currently shown, chosen by
                    // currentPhotoIndex.
                    OutlinedButton(onClick = { applyExifDateFromPhoto(context, selectedUris, currentPhotoIndex, studioConfig) }) {
                        Text("EXIF Foto", fontSize = 12.sp)
                    }
                }

                PanelTitle("Lokasi")
                // Text fields write every keystroke into the config, so each character restarts
                // the preview render.
                OutlinedTextField(
                    value = cfg.customStoreName,
                    onValueChange = { studioConfig.value = studioConfig.value.copy(customStoreName = it) },
                    label = { Text("Nama Toko") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = cfg.customAddress,
                    onValueChange = { studioConfig.value = studioConfig.value.copy(customAddress = it) },
                    label = { Text("Alamat") },
                    modifier = Modifier.fillMaxWidth()
                )
                // Six decimals of latitude and longitude; Locale.US keeps the decimal separator a
                // dot.
                Text(
                    String.format(Locale.US, "Lat %.6f, Lng %.6f", cfg.customLat, cfg.customLng),
                    color = PANEL_MUTED,
                    fontSize = 11.sp
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { applyLiveAddress(liveAddress, liveLat, liveLng, studioConfig) }) {
                        Text("Lokasi Live", fontSize = 12.sp)
                    }
                    // Opens MapPickerDialog, which CustomGalleryStampScreen draws outside this
                    // panel.
                    OutlinedButton(onClick = { showMapPicker.value = true }) { Text("Pilih di Peta", fontSize = 12.sp) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = gmapsLinkInput.value,
                        onValueChange = { gmapsLinkInput.value = it },
                        label = { Text("Link Google Maps") },
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    // The button stays disabled while a link is parsed and geocoded, so one link
                    // never runs twice at once.
                    Button(onClick = { extractLinkFromGmaps(scope, gmapsLinkInput, context, isExtractingLink, studioConfig) }, enabled = !isExtractingLink.value) {
                        // The spinner replaces the label while extraction runs.
                        if (isExtractingLink.value) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text("Ekstrak", fontSize = 12.sp)
                        }
                    }
                }

                PanelTitle("Teks Kustom")
                OutlinedTextField(
                    value = cfg.customText,
                    onValueChange = { studioConfig.value = studioConfig.value.copy(customText = it) },
                    label = { Text("Teks Kustom") },
                    modifier = Modifier.fillMaxWidth()
                )

                PanelTitle("Warna Teks")
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each entry of STAMP_COLOR_OPTIONS becomes a round swatch; the padding inside
                    // the border leaves a gap between ring and fill.
                    STAMP_COLOR_OPTIONS.forEach { opt ->
                        // The chosen colour gets a thick blue ring; the thin grey one keeps white
                        // visible on the white panel.
                        val chosen = cfg.textColor == opt.colorInt
                        Box(
                            modifier = Modifier
                                .size(30.dp)
                                .border(if (chosen) 3.dp else 1.dp, if (chosen) Color(0xFF0EA5E9) else Color.LightGray, CircleShape)
                                .padding(3.dp)
                                .background(Color(opt.colorInt), CircleShape)
                                .clickable { applyColorOption(opt, studioConfig) }
                                .semantics { contentDescription = opt.name }
                        )
                    }
                }

                PanelTitle("Urutan Baris")
                // One row per entry of textOrder, numbered from 1.
                cfg.textOrder.forEachIndexed { idx, key ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("${idx + 1}. $key", color = PANEL_TEXT, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // The helpers index the neighbour line, so the ends must stay disabled.
                        IconButton(onClick = { moveTextOrderUp(idx, studioConfig) }, enabled = idx > 0) {
                            Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Naikkan $key")
                        }
                        IconButton(onClick = { moveTextOrderDown(idx, studioConfig) }, enabled = idx < cfg.textOrder.lastIndex) {
                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Turunkan $key")
                        }
                    }
                }

                PanelTitle("Logo")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The thumbnail only appears once the logo effect has decoded a bitmap.
                    customLogoBitmap.value?.let {
                        Image(it.asImageBitmap(), contentDescription = "Logo Kustom", modifier = Modifier.size(48.dp))
                    }
                    OutlinedButton(onClick = { logoPickerLauncher.launch("image/*") }) { Text("Pilih Logo", fontSize = 12.sp) }
                }
            }
        }
    }
}

/**
 * Dark text and muted grey used throughout the white settings surface.
 */
private val PANEL_TEXT = Color(0xFF0F172A)
private val PANEL_MUTED = Color(0xFF64748B)

@Composable
private fun PanelTitle(text: String) {
    // The extra top padding separates sections beyond the column's 8 dp spacing.
    Text(text, color = PANEL_TEXT, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
}

@Composable
private fun PanelHint(text: String) {
    Text(text, color = PANEL_MUTED, fontSize = 12.sp)
}

@Composable
private fun PanelChoice(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // A selected choice gets a 2 dp blue border, the others a 1 dp light one; the whole card is
    // clickable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(if (selected) 2.dp else 1.dp, if (selected) Color(0xFF0EA5E9) else Color(0xFFE2E8F0), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(10.dp)
    ) {
        Text(title, color = PANEL_TEXT, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = PANEL_MUTED, fontSize = 11.sp)
    }
}

@Composable
private fun previousIcon() {
    Icon(Icons.Default.KeyboardArrowLeft, contentDescription = "Foto Sebelumnya", tint = Color.White)
}

@Composable
private fun nextIcon() {
    Icon(Icons.Default.KeyboardArrowRight, contentDescription = "Foto Berikutnya", tint = Color.White)
}

@Composable
private fun singleButtonLabel() {
    // Keeps the button's default content colour, while the two outlined labels set white text.
    Text("1 Foto", fontSize = 12.sp)
}

@Composable
private fun multiButtonLabel() {
    Text("Banyak Foto", color = Color.White, fontSize = 12.sp)
}

@Composable
private fun videoButtonLabel() {
    Text("Video", color = Color.White, fontSize = 12.sp)
}

/**
 * Tab's text parameter takes a composable lambda, so each label is stored as a lambda value.
 */
private val tab0Label: @Composable () -> Unit = { Text("Preset Toko", fontSize = 12.sp) }
private val tab1Label: @Composable () -> Unit = { Text("Template", fontSize = 12.sp) }
private val tab2Label: @Composable () -> Unit = { Text("Kustom", fontSize = 12.sp) }
