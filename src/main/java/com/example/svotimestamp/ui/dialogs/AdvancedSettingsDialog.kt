/*
 * Composes the camera's own settings (resolution, mirroring, original copy, touch shutter, sound,
 * grid, timer and file prefix) with the shared setting rows. Each control copies the config with
 * one field changed and sends it through update.
 */
package com.example.svotimestamp.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.ui.camera.TIMER_STEPS

// NATIVE_4_3 is the config's default; the controller picks the preview size by this ratio.
private val RESOLUTIONS = listOf("NATIVE_4_3" to "4:3 (Native)", "WIDE_16_9" to "16:9 (Lebar)")

/**
 * The camera's own settings. Each change goes to onConfigChange and is saved at once.
 */
@Composable
fun AdvancedSettingsDialog(
    config: TimestampConfig,
    onConfigChange: (TimestampConfig) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Persists as well as notifying, so changes stay even if the parent does nothing with them.
    val update: (TimestampConfig) -> Unit = {
        onConfigChange(it)
        TimestampPreferences.saveConfig(context, it)
    }
    SettingsDialog("Advanced Settings", onDismiss) {
        // A stored value not in RESOLUTIONS is shown raw instead of by its label.
        Pick("Resolusi Kamera", RESOLUTIONS.firstOrNull { it.first == config.cameraResolutionPref }?.second ?: config.cameraResolutionPref,
            RESOLUTIONS, { it.second }) { update(config.copy(cameraResolutionPref = it.first)) }
        Toggle("Mirror Kamera Depan", config.frontCameraMirror) { update(config.copy(frontCameraMirror = it)) }
        Toggle("Simpan Foto Asli (Tanpa Timestamp)", config.keepOriginalImage) { update(config.copy(keepOriginalImage = it)) }
        Toggle("Sentuh Layar untuk Memotret", config.touchToCapture) { update(config.copy(touchToCapture = it)) }
        Toggle("Suara Shutter", config.shutterSound) { update(config.copy(shutterSound = it)) }
        Toggle("Garis Grid", config.showGridLines) { update(config.copy(showGridLines = it)) }
        // Same steps as the camera's timer button; 0 is shown as "Mati".
        Pick("Timer", if (config.timerSeconds == 0) "Mati" else "${config.timerSeconds} detik", TIMER_STEPS,
            { if (it == 0) "Mati" else "$it detik" }) { update(config.copy(timerSeconds = it)) }
        // Saved on every keystroke.
        Field("Awalan Nama File", config.fileNamePrefix) { update(config.copy(fileNamePrefix = it)) }
    }
}
