/*
 * Ties the camera to a TextureView surface: it opens the camera when the surface appears, refits
 * the preview transform on resize and closes on destruction.
 */
package com.example.svotimestamp.ui.camera

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.compose.runtime.MutableState
import com.example.svotimestamp.model.TimestampConfig

internal class SurfaceTextureCallbacks(
    private val cameraController: Camera2Controller,
    private val config: TimestampConfig,
    private val isFrontCamera: MutableState<Boolean>
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // isFrontCamera is read when the surface becomes available; config is fixed at
        // construction, so later config copies are not seen here.
        cameraController.openCamera(isFrontCamera.value, config.cameraResolutionPref)
        cameraController.configureTransform(width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        cameraController.configureTransform(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        cameraController.closeCamera()
        // Returning true tells TextureView the SurfaceTexture may be released after this call.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
