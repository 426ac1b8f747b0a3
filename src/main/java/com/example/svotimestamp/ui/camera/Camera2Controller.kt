package com.example.svotimestamp.ui.camera

import android.content.Context
import android.view.TextureView

/**
 * Drives the camera through Camera2 and shows its preview on the TextureView.
 */
class Camera2Controller(
    private val context: Context,
    private val textureView: TextureView
) {
    fun startBackgroundThread(): Unit = TODO("issue 5")

    fun stopBackgroundThread(): Unit = TODO("issue 5")

    fun openCamera(front: Boolean, resolutionPref: String): Unit = TODO("issue 5")

    fun configureTransform(width: Int, height: Int): Unit = TODO("issue 5")

    fun closeCamera(): Unit = TODO("issue 5")
}
