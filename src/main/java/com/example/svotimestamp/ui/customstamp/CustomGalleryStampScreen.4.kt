package com.example.svotimestamp.ui.customstamp

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Every MutableState here is owned by the caller and written in place, so index, tab, scrub
 * position and config changes are seen by whoever passed them in.
 */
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
    storePresets: List<StorePresetEntity>,
    cloudTemplates: List<Template>,
    context: android.content.Context,
    studioConfig: MutableState<StudioConfig>,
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
    // Padding is applied after the background, so the dark color also fills the area under the
    // insets while the content stays inside them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0F19))
            .padding(innerPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // ====================================================================
        // 1. MODULAR TOP PREVIEW COMPONENT AREA (Sticks to top edge like WYSIWYG Preview)
        // ====================================================================
        val topHeight = if (selectedVideoUri.value != null) 295.dp else 265.dp


        // Video mode uses 295dp against 265dp for photos; the scrubber panel overlaid at the
        // bottom only appears in video mode.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(topHeight)
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // Reading the state once into a local lets the null check smart-cast, so the bitmap is
            // used as non-null below.
            val renderedBmp = renderedPreviewBitmap.value

            // The picker panel shows only while no preview is rendered; once a bitmap exists,
            // changing media is not offered in this area.
            if (renderedBmp != null) {
                // Fit keeps the whole stamped image visible, letterboxed on the black box, so no
                // part of the stamp is cropped.
                Image(
                    bitmap = renderedBmp.asImageBitmap(),
                    contentDescription = "Preview Timestamp Kustom",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )

            // Display dynamic photo traversal index indicator if multiple images batch selected
            if (selectedUris.value.size > 1) {
                // The pager appears only for a batch of two or more; the guards on both buttons
                // keep currentPhotoIndex within 0..lastIndex.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 8.dp)
                        .background(Color(0xAA000000), RoundedCornerShape(20.dp))
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The onClick check repeats the enabled flag so a stale click can never push
                    // the index below zero.
                    IconButton(
                        onClick = {
                            if (currentPhotoIndex.value > 0) currentPhotoIndex.value--
                        },
                        modifier = Modifier.size(28.dp),
                        enabled = currentPhotoIndex.value > 0
                    ) { previousIcon() }

                    // The index is zero-based and shown one-based: index 0 of 3 photos reads "Foto
                    // 1 dari 3".
                    Text(
                            text = "Foto ${currentPhotoIndex.value + 1} dari ${selectedUris.value.size}",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )

                    // lastIndex is size - 1, so with 3 photos the index stops at 2.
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
                // Without a known positive duration the slider would have no usable range, so the
                // panel waits until the duration has been read.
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
                        // Milliseconds become seconds with one decimal, and Locale.US forces a dot
                        // separator: 1500 ms shows "1.5 dtk".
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
                    // The upper bound is at least 100, so a 50 ms video still gets a 0..100 range.
                    // onValueChange truncates the float, so 1234.9 is stored as 1234 ms.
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
                    // The whole panel opens the multi-photo picker. The buttons below handle their
                    // own clicks and launch their own pickers.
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
        // 2. TABS FOR CUSTOMIZING SETTINGS (STORE PRESETS VS CLOUD VS CUSTOM)
        // ====================================================================
        TabRow(
            selectedTabIndex = currentTab.value,
            containerColor = Color(0xFF131B2E),
            contentColor = Color(0xFF38BDF8)
        ) {
            // currentTab must stay in 0..2, because TabRow looks up the indicator position by
            // selectedTabIndex among these three tabs.
            Tab(selected = currentTab.value == 0, onClick = { currentTab.value = 0 }, text = tab0Label)
            Tab(selected = currentTab.value == 1, onClick = { currentTab.value = 1 }, text = tab1Label)
            Tab(selected = currentTab.value == 2, onClick = { currentTab.value = 2 }, text = tab2Label)
        }

        // ====================================================================
        // 3. DYNAMIC CONFIGURATION DETAILS (Tab Contents)
        // ====================================================================
        Surface(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            color = Color.White
        ) {
           // The enclosing Surface uses weight(1f), so this content gets all the height left under
           // the preview and tab row. State objects are passed through unchanged, so edits here
           // reach the caller's state directly.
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
