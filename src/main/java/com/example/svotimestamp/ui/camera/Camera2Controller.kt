package com.example.svotimestamp.ui.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import kotlin.math.abs
import kotlin.math.max

/**
 * Drives the camera through Camera2 and shows its preview on the TextureView.
 */
class Camera2Controller(
    private val context: Context,
    private val textureView: TextureView
) {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    // Set per open, so a device that opens after a newer open or a close is shut at once.
    private var pending: CameraDevice.StateCallback? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var surface: Surface? = null
    private var previewSize: Size? = null

    /** Setting it re-sends the preview request, so the torch follows at once. */
    var flashState = FlashState.OFF
        set(value) {
            field = value
            startPreview()
        }

    fun startBackgroundThread() {
        thread = HandlerThread("CameraBackground").also {
            it.start()
            handler = Handler(it.looper)
        }
    }

    fun stopBackgroundThread() {
        closeCamera()
        thread?.quitSafely()
        thread = null
        handler = null
    }

    /**
     * Opens the first lens facing the asked way; with none, nothing opens, so a back lens is never
     * taken for the front one (its photos would be mirrored).
     */
    fun openCamera(front: Boolean, resolutionPref: String) {
        closeCamera()
        val facing = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        val id = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
        } ?: return
        val sizes = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(SurfaceTexture::class.java).orEmpty().filter { it.width <= 1920 }
        val ratio = if (resolutionPref == "WIDE_16_9") 16f / 9f else 4f / 3f
        previewSize = sizes.filter { abs(it.width.toFloat() / it.height - ratio) < 0.02f }.maxByOrNull { it.width * it.height }
            ?: sizes.maxByOrNull { it.width * it.height }
        val callback = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                if (pending !== this) return camera.close()
                device = camera
                createSession(camera)
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
            }
        }
        pending = callback
        try {
            manager.openCamera(id, callback, handler)
        } catch (e: Exception) {
            // No permission or the camera is in use: the preview stays black.
            pending = null
        }
    }

    @Suppress("DEPRECATION")
    private fun createSession(camera: CameraDevice) {
        val texture = textureView.surfaceTexture ?: return
        previewSize?.let { texture.setDefaultBufferSize(it.width, it.height) }
        val target = Surface(texture).also { surface = it }
        camera.createCaptureSession(listOf(target), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                if (device !== camera) return s.close()
                session = s
                startPreview()
            }

            override fun onConfigureFailed(s: CameraCaptureSession) {}
        }, handler)
    }

    /** OFF, ON and AUTO act on the still capture only; TORCH stays lit in the preview too. */
    private fun request(s: CameraCaptureSession, template: Int, still: Boolean): CaptureRequest =
        s.device.createCaptureRequest(template).apply {
            surface?.let { addTarget(it) }
            set(CaptureRequest.CONTROL_AE_MODE, when {
                still && flashState == FlashState.ON -> CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                still && flashState == FlashState.AUTO -> CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH
                else -> CameraMetadata.CONTROL_AE_MODE_ON
            })
            set(CaptureRequest.FLASH_MODE,
                if (flashState == FlashState.TORCH) CameraMetadata.FLASH_MODE_TORCH else CameraMetadata.FLASH_MODE_OFF)
        }.build()

    private fun startPreview() {
        val s = session ?: return
        try {
            s.setRepeatingRequest(request(s, CameraDevice.TEMPLATE_PREVIEW, false), null, handler)
        } catch (e: Exception) {
            // The session closed meanwhile; the next open starts a new one.
        }
    }

    /**
     * Fires the still request for the flash and returns the preview's current frame; null while the
     * TextureView has no surface.
     */
    fun capture(): Bitmap? {
        session?.let {
            try {
                it.capture(request(it, CameraDevice.TEMPLATE_STILL_CAPTURE, true), null, handler)
            } catch (e: Exception) {
            }
        }
        return textureView.bitmap
    }

    fun configureTransform(width: Int, height: Int) {
        val size = previewSize ?: return
        @Suppress("DEPRECATION")
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        val matrix = Matrix()
        val view = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val cx = view.centerX()
        val cy = view.centerY()
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // The buffer is landscape while the view turned with the display: fit, fill, then turn.
            val buffer = RectF(0f, 0f, size.height.toFloat(), size.width.toFloat())
            buffer.offset(cx - buffer.centerX(), cy - buffer.centerY())
            matrix.setRectToRect(view, buffer, Matrix.ScaleToFit.FILL)
            val scale = max(height.toFloat() / size.height, width.toFloat() / size.width)
            matrix.postScale(scale, scale, cx, cy)
            matrix.postRotate(90f * (rotation - 2), cx, cy)
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180f, cx, cy)
        }
        textureView.setTransform(matrix)
    }

    fun closeCamera() {
        pending = null
        session?.close()
        session = null
        device?.close()
        device = null
        surface?.release()
        surface = null
    }
}
