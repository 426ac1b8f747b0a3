/*
 * Drives the camera screen end to end under Robolectric. Each test saves a TimestampConfig,
 * launches through CameraRule, feeds location or sensor readings through platform shadows, presses
 * the shutter with shoot and inspects the single stamped JPEG it returns. Checks read pixel
 * regions through Bitmap.has, the EXIF latitude, sibling album files and the config the app
 * persisted. RedLeftFrame gives one test a preview whose left and right halves differ, so
 * mirroring shows in the photo.
 */
package com.example.svotimestamp.ui.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.exifinterface.media.ExifInterface
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.svotimestamp.StubBackendRule
import com.example.svotimestamp.model.TimeSourceMode
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.model.defaultStorePresets
import com.example.svotimestamp.network.SvoApiClient
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics make the stamp actually get drawn into the saved file, which every pixel check
 * needs; the qualifiers fix the screen size.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class CameraCaptureTest {
    @get:Rule
    val rule = CameraRule()

    private fun config() = TimestampPreferences.loadConfig(app)
    /**
     * Element 0 is the latitude; a photo without GPS tags fails the test at the !!.
     */
    private fun File.lat() = ExifInterface(path).latLong!![0]

    @Test
    fun shutterWritesAStampedJpegWithExifAndTheOriginalAndLogsIt() {
        // The other tests here keep a session the stand-in would refuse.
        StubBackendRule().around { backend ->
            runBlocking { SvoApiClient.login(app, "svo001", "rahasia123") }
            // The original must be kept as a second "_ORIG" file, and with the index shown the
            // saved 7 must become 8 after one shot.
            rule.launchCamera(TimestampConfig(keepOriginalImage = true, showIndexNumber = true, currentIndexNumber = 7))
            // Given before the shutter, so this fix is the one the EXIF must carry.
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply { latitude = -7.5 })
            val photo = rule.shoot()
            // A white pixel must fall in the lower-right quarter, where the stamp sits with the
            // default position.
            assertTrue(photo.bitmap().has(0.5f, 0.5f, 1f, 1f))
            assertEquals(-7.5, photo.lat(), 1e-4)
            assertTrue(photo.parentFile!!.list()!!.any { "_ORIG" in it })
            assertEquals(8, config().currentIndexNumber)
            // The capture log is sent asynchronously, so it is polled for up to 10 s.
            rule.waitUntil(10_000) { backend.captureLogs.isNotEmpty() }
            assertEquals(listOf("camera" to photo.name), backend.captureLogs.map { it["media_type"] to it["saved_file_name"] })
        }
    }

    @Test
    fun timedShotCarriesTheFixOfTheMomentItIsTaken() {
        rule.launchCamera(TimestampConfig(timerSeconds = 2))
        // The clock waits, so the fix is in before the countdown ends.
        rule.mainClock.autoAdvance = false
        // The fix is sent mid-countdown and the looper idled to deliver it before the clock
        // resumes. Latitude -7.5 in the photo shows the position is read at capture, not at the
        // press.
        val photo = rule.shoot {
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply { latitude = -7.5 })
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.autoAdvance = true
        }
        assertEquals(-7.5, photo.lat(), 1e-4)
    }

    @Test
    @Config(shadows = [RedLeftFrame::class])
    fun previewOpensTheBackLensSwitchTheFrontWhosePhotoAloneIsMirrored() {
        rule.launchCamera()
        // Camera "1" is added first, yet "0", the back lens, is the one opened.
        assertEquals("0", openedCameraId())
        // A strongly red pixel between 20% and 30% of the width is there only in an unflipped
        // photo of RedLeftFrame.
        val redLeft = { f: File -> f.bitmap().has(0.2f, 0.3f, 0.3f, 0.4f) { r, g, _ -> r > 200 && g < 80 } }
        assertTrue(redLeft(rule.shoot()))
        rule.onNodeWithContentDescription("Switch Camera").performClick()
        rule.waitForIdle()
        assertEquals("1", openedCameraId())
        // The front photo comes out flipped by default, moving the red half to the right.
        assertFalse(redLeft(rule.shoot()))
        rule.onNodeWithContentDescription("Advanced Settings").performClick()
        // This option makes the next front photo unflipped, so red is back on the left.
        rule.onNodeWithText("Mirror Kamera Depan").performClick()
        rule.onNodeWithText("Tutup").performClick()
        assertTrue(redLeft(rule.shoot()))
        // Three shots without showIndexNumber leave the index at 1.
        assertEquals(1, config().currentIndexNumber)
    }

    @Test
    fun compassHeadingReachesTheStamp() {
        val sm = app.getSystemService(SensorManager::class.java)!!
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)
        shadowOf(sm).addSensor(sensor)
        // A manual time that does not tick keeps the rest of the stamp identical, so only the
        // heading can change pixels; value 0 of each orientation event is the azimuth.
        rule.launchCamera(TimestampConfig(showCompass = true, timeSourceMode = TimeSourceMode.CUSTOM_MANUAL, tickCustomTime = false))
        val headed = { deg: Float ->
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(deg, 0f, 0f)).build())
            rule.shoot().bitmap()
        }
        // Equal 0° shots show that the 0° against 180° difference comes from the heading alone.
        assertTrue(headed(0f).sameAs(headed(0f)))
        assertFalse(headed(0f).sameAs(headed(180f)))
    }

    @Test
    fun clockDialogSetsFormatAndPositionKeptAfterRestart() {
        val scenario = rule.launchCamera()
        rule.onNodeWithContentDescription("Timestamp Settings").performClick()
        rule.onNodeWithText("dd MMM yyyy HH:mm:ss").performClick()
        rule.onNodeWithText("yyyy-MM-dd HH:mm:ss").performClick()
        // Scrolled into view first, as the panel may run below a 1000 dp screen.
        rule.onNodeWithText("Kanan Bawah").performScrollTo().performClick()
        rule.onNodeWithText("Kiri Atas").performClick()
        rule.onNodeWithText("Tutup").performClick()
        // White in the top-left quarter and none in the bottom-right one means the stamp moved
        // rather than being drawn twice.
        val topLeftOnly = { b: Bitmap -> b.has(0f, 0f, 0.5f, 0.5f) && !b.has(0.5f, 0.5f, 1f, 1f) }
        assertTrue(topLeftOnly(rule.shoot().bitmap()))
        // Relaunching without a config keeps what the dialog saved, so format and position must
        // both survive.
        scenario.close()
        rule.launchCamera()
        assertEquals("yyyy-MM-dd HH:mm:ss", config().dateFormat)
        assertTrue(topLeftOnly(rule.shoot().bitmap()))
    }

    @Test
    fun mapsLinkSetsACustomLocationThatWinsOverThePreset() {
        val preset = defaultStorePresets[1]
        rule.launchCamera(TimestampConfig(selectedPresetCode = preset.code))
        assertEquals(preset.lat, rule.shoot().lat(), 1e-4)
        rule.onNodeWithContentDescription("Timestamp Settings").performClick()
        // A link with no coordinates must end in the failure toast.
        rule.onNodeWithText("Link Google Maps").performScrollTo().performTextReplacement("maps.example/x")
        rule.onNodeWithText("Ambil Lokasi dari Link").performClick()
        rule.waitUntil { ShadowToast.getTextOfLatestToast() == "Gagal mengekstrak koordinat dari link" }
        // Latitude -7.25 follows the "@". useCustomLocation saved as true marks the extraction
        // done, and the later shot shows it beats the still-selected preset.
        rule.onNodeWithText("Link Google Maps").performTextReplacement("https://www.google.com/maps/@-7.25,112.75,15z")
        rule.onNodeWithText("Ambil Lokasi dari Link").performClick()
        rule.waitUntil { config().useCustomLocation }
        rule.onNodeWithText("Tutup").performClick()
        assertEquals(-7.25, rule.shoot().lat(), 1e-4)
    }

    @Test
    fun quickLogoPutsThePickedLogoInTheStamp() {
        val logo = File(app.filesDir, "logo.png")
        // A 64 by 64 solid blue PNG, 4096 pixels, for the picker to return.
        Bitmap.createBitmap(IntArray(4096) { Color.BLUE }, 64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, logo.outputStream())
        val scenario = rule.launchCamera()
        rule.onNodeWithContentDescription("Logo Cepat").performClick()
        // Answers the picker that "Logo Cepat" started, with RESULT_OK and the logo's file URI.
        scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(logo)))
        }
        rule.waitUntil { config().showLogo }
        // The logo loads off the main thread: a first shot may beat it.
        assertTrue((1..5).any { rule.shoot().bitmap().has(0f, 0f, 1f, 1f) { r, g, b -> b > 200 && r < 80 && g < 80 } })
    }
}

/** A preview frame red on the left: a mirrored photo shows it on the right. */
@Implements(TextureView::class)
class RedLeftFrame : org.robolectric.shadows.ShadowTextureView() {
    @RealObject
    private lateinit var view: TextureView

    @Implementation
    fun getBitmap(): Bitmap = view.run {
        // Pixel it lies in column it % width, so with width 400 columns 0 to 199 are red and the
        // rest black.
        Bitmap.createBitmap(IntArray(width * height) { if (it % width < width / 2) Color.RED else Color.BLACK }, width, height, Bitmap.Config.ARGB_8888)
    }
}
