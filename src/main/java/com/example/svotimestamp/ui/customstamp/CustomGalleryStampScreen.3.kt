package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom bar of CustomGalleryStampScreen: the generate-and-save button and the save-image button,
// with the click handlers they start.
@Composable
private fun CustomGalleryStampBottomBar(
    singlePhotoPicker: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    onConfigUpdated: (StampSettings) -> Unit,
    context: Context,
    selectedUris: MutableState<List<Uri>>,
    selectedVideoUri: MutableState<Uri?>,
    isProcessingSave: MutableState<Boolean>,
    studioConfig: MutableState<StampSettings?>,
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
        // This reads both states during composition, so a pick or clear recomposes the row and
        // both click lambdas see the fresh value. Selecting only a video still counts as media.
        val hasMedia = selectedUris.value.isNotEmpty() || selectedVideoUri.value != null

        Button(
            onClick = {
                // Without media the button opens the picker instead of saving
                if (!hasMedia) singlePhotoPicker.launch("image/*")
                else scope.launch {
                    // This runs in the caller's scope, so cancelling that scope also cancels an
                    // unfinished save.
                    saveStampedMedia(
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
            // The spinner replaces the icon and label for as long as isProcessingSave is true. The
            // button is disabled for that same time.
            if (isProcessingSave.value) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Memproses...", color = Color.White)
            } else {
                Icon(Icons.Default.SaveAlt, contentDescription = null, tint = Color.White)
                Spacer(modifier = Modifier.width(6.dp))
                // Video takes precedence over photos in the label. With no video, 3 photos give
                // "Generate & Simpan (3 Foto)", while 0 or 1 photo gives the plain photo label.
                val btnLabel = when {
                    selectedVideoUri.value != null -> "Generate Frame Video & Simpan"
                    selectedUris.value.size > 1 -> "Generate & Simpan (${selectedUris.value.size} Foto)"
                    else -> "Generate & Simpan Foto"
                }
                Text(btnLabel, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }

        // This button is disabled while there is no media, unlike the first one, so it only acts
        // when hasMedia is true. The row weights 1.3 and 0.85 split the width left after the 10 dp
        // gap about 60/40 (1.3 / 2.15 ≈ 0.60).
        Button(
            onClick = {
                if (!hasMedia) singlePhotoPicker.launch("image/*")
                else scope.launch { saveStampedPhotos(context, isProcessingSave, selectedVideoUri, sourcePreviewBitmap, selectedUris, currentPhotoIndex, studioConfig, miniMapBitmap, customLogoBitmap) }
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
