/*
 * Returned from a DisposableEffect, so leaving composition unregisters the compass listener and
 * stops the camera controller's background thread.
 */
package com.example.svotimestamp.ui.camera

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class SensorDisposable(
    private val sm: SensorManager,
    private val listener: CompassSensorListener,
    private val cameraController: Camera2Controller
) : DisposableEffectResult {
    override fun dispose() {
        sm.unregisterListener(listener)
        cameraController.stopBackgroundThread()
    }
}
