package com.example.svotimestamp.ui.camera

import androidx.compose.runtime.Composable
import com.example.svotimestamp.model.StorePreset
import com.example.svotimestamp.model.TimestampConfig

// This file is not named CameraCaptureScreen.kt: the Compose compiler would then generate a
// ComposableSingletons$CameraCaptureScreenKt class, which ComposableSingletons.kt already holds.

/**
 * The camera: live preview with the stamp over it, shutter and the camera's settings.
 */
@Composable
fun CameraCaptureScreen(
    config: TimestampConfig,
    storePresets: List<StorePreset>,
    liveLat: Double,
    liveLng: Double,
    liveAddress: String,
    liveAlt: Double,
    liveSpeed: Double,
    onUpdateConfig: (TimestampConfig) -> Unit,
    onUpdatePresets: (List<StorePreset>) -> Unit,
    onOpenGallery: () -> Unit,
    onOpenBuiltInAlbum: () -> Unit,
    onForceSyncPresets: () -> Unit,
    onLogout: () -> Unit
) {
    TODO("issue 5")
}
