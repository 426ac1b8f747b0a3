/*
 * Shared helpers for the camera, album and screen tests. launchCamera prepares sign-in, saved
 * config, permissions and two camera lenses before starting MainActivity, then hands its preview a
 * surface. shoot empties the album, presses the shutter and returns the new photo once a toast
 * shows. The remaining functions read the camera opened last, decode a photo file and test its
 * pixels by region.
 */
package com.example.svotimestamp.ui.camera

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.TextureView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.svotimestamp.MainActivity
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.network.SvoApiClient
import com.example.svotimestamp.signInForTest
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * Looked up on every read, so it follows the application of the running test.
 */
val app: android.app.Application get() = ApplicationProvider.getApplicationContext()

/** Effects resume on the main thread as on a phone, not on IO where no Toast shows; activities close after each test. */
@OptIn(ExperimentalTestApi::class)
class CameraRule(private val rule: ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher())) : ComposeTestRule by rule {
    // JUnit builds a new test instance, and so a new rule, for each test, so this list only holds
    // one test's scenarios.
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    // The closing runs inside the Compose rule's statement and in a finally, so scenarios close
    // before that rule finishes even when the test throws.
    override fun apply(base: Statement, description: Description): Statement = rule.apply(object : Statement() {
        override fun evaluate() = try { base.evaluate() } finally { launched.forEach { it.close() } }
    }, description)

    /** Signed in; front lens "1" listed before back "0"; the preview's surface up. */
    fun launchCamera(config: TimestampConfig? = null): ActivityScenario<MainActivity> {
        // Skipped when already signed in, so a session made against a test backend is kept.
        if (!SvoApiClient.isLoggedIn(app)) signInForTest(app)
        // A null config leaves what is saved untouched, which relaunch checks rely on.
        config?.let { TimestampPreferences.saveConfig(app, it) }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val cm = app.getSystemService(CameraManager::class.java)!!
        // Cameras are added only while none exist, so a second launch in one test doesn't add them
        // again.
        if (cm.cameraIdList.isEmpty()) {
            shadowOf(cm).addCamera("1", lens(CameraCharacteristics.LENS_FACING_FRONT))
            shadowOf(cm).addCamera("0", lens(CameraCharacteristics.LENS_FACING_BACK))
        }
        return ActivityScenario.launch(MainActivity::class.java).also { launched += it }.onActivity {
            // The first TextureView in the window is taken as the preview.
            val tv = it.window.decorView.allViews.filterIsInstance<TextureView>().first()
            tv.setSurfaceTexture(SurfaceTexture(false))
            // The listener is called by hand with the view's size; the !! fails the launch if the
            // screen set none.
            tv.surfaceTextureListener!!.onSurfaceTextureAvailable(tv.surfaceTexture!!, tv.width, tv.height)
        }
    }

    /** Shutter, then [during] (the timer's countdown); the stamped photo once its toast is up. */
    fun shoot(during: () -> Unit = {}): File {
        val dir = TimestampRenderer.albumDir(app)
        dir.deleteRecursively()
        // Counting toasts before the click makes the wait below need a new toast rather than any
        // earlier one.
        val toasts = ShadowToast.shownToastCount()
        onNodeWithContentDescription("Ambil Foto").performClick()
        during()
        waitUntil(10_000) { ShadowToast.shownToastCount() > toasts }
        // The album was emptied first, so single fails if the shot saved no photo, or more than
        // one besides "_ORIG" files.
        return dir.listFiles()!!.single { "_ORIG" !in it.name }
    }
}

/**
 * Each lens reports its facing and one 1440 by 1080 output size for format 0x22.
 */
private fun lens(facing: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
    shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
    shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x22, Size(1440, 1080)).build())
}

/**
 * Reads Robolectric's static lastDevice by reflection and gives the id of the camera opened most
 * recently, or null if none was.
 */
fun openedCameraId(): String? =
    ReflectionHelpers.getStaticField<CameraDevice?>(ShadowCameraManager::class.java, "lastDevice")?.id

fun File.bitmap(): Bitmap = BitmapFactory.decodeFile(path)

/** A pixel in the part (fractions of the size) passes test, white by default. */
fun Bitmap.has(l: Float, t: Float, r: Float, b: Float, test: (Int, Int, Int) -> Boolean = { x, y, z -> x > 200 && y > 200 && z > 200 }) =
    ((width * l).toInt() until (width * r).toInt()).any { x ->
        ((height * t).toInt() until (height * b).toInt()).any { y ->
            getPixel(x, y).let { test(it shr 16 and 255, it shr 8 and 255, it and 255) }
        }
    }
