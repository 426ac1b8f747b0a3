/*
 * Drives the custom stamp studio inside MainActivity. start opens it with shared or picked photos,
 * and each test then works its controls and checks the preview, album files, dialogs, toasts or
 * started activities. Pixel changes are seen through shot, which draws the window and crops the
 * preview's bounds, and through changes, which waits for those pixels to differ after an action.
 * Geo answers address lookups with fixed lines, so location fields get a known address.
 */
package com.example.svotimestamp.ui.customstamp

import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.svotimestamp.MainActivity
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.model.defaultStorePresets
import com.example.svotimestamp.signInForTest
import com.example.svotimestamp.ui.map.reverseGeocodeAddress
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Locale

// Tall enough that the whole settings panel is on screen: scrolling never settles under the
// standard dispatcher below.
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp", shadows = [StudioTest.Geo::class])
class StudioTest {
    // Geocoder stand-in: two address lines, and the real one's refusal of an impossible latitude.
    @Implements(Geocoder::class)
    class Geo {
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> {
            // A latitude outside -90 to 90 throws IllegalArgumentException here, which the last
            // test uses to make lookup fail.
            require(lat in -90.0..90.0)
            // The tests below expect these two lines shown as "Jl. Peta, Jakarta".
            return listOf(Address(Locale.US).apply { setAddressLine(0, "Jl. Peta"); setAddressLine(1, "Jakarta") })
        }
    }

    // A standard test dispatcher resumes the screen's coroutines on the main thread, as a phone
    // does (its toasts need the looper); the default unconfined one resumes them on IO threads.
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private var sc: ActivityScenario<MainActivity>? = null
    // A scenario left open keeps its recomposer running into the next test, which then never idles.
    @After
    fun close() { sc?.close() }

    /**
     * Sorted names give a stable order for comparing batch files; !! fails if the album folder is
     * missing.
     */
    private val album get() = TimestampRenderer.albumDir(ctx).list()!!.sorted()

    /**
     * A blank 320 by 240 JPEG written to the cache folder under the given name.
     */
    private fun photo(name: String): File = File(ctx.cacheDir, "$name.jpg").apply {
        outputStream().use { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    // Starts the app signed in with a shared photo; a second one comes through the Gallery picker.
    private fun start(vararg files: File) {
        val uris = files.map { Uri.fromFile(it) }
        signInForTest(ctx)
        // The first photo arrives as an ACTION_SEND share of an image/jpeg stream.
        sc = ActivityScenario.launch(
            Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uris[0])
        )
        if (uris.size > 1) {
            click("Gallery")
            // The picker's answer lists both photos in its clip data, the first again and the
            // second, so the studio ends with two; files after the second are not passed.
            answer(Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) } })
        }
        rule.waitUntil(10000) { rule.onAllNodesWithContentDescription("Preview Timestamp Kustom").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Completes the most recently started activity-for-result with RESULT_OK and data; start must
     * have run first.
     */
    private fun answer(data: Intent) = sc!!.onActivity {
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun clickDesc(desc: String) = rule.onNodeWithContentDescription(desc).performClick()
    /**
     * Substring match, so a prefix such as a date and time without seconds is enough.
     */
    private fun waitFor(text: String) = rule.waitUntil(10000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // The preview's pixels as the window draws them (captureToImage never sees a frame here).
    private fun shot(): Bitmap {
        val r = rule.onNodeWithContentDescription("Preview Timestamp Kustom").fetchSemanticsNode().boundsInWindow
        lateinit var w: Bitmap
        sc!!.onActivity { a -> a.window.decorView.let { w = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888); it.draw(Canvas(w)) } }
        return Bitmap.createBitmap(w, r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
    }
    /**
     * Fails on the 10 s timeout if act never changes what the preview shows.
     */
    private fun changes(act: () -> Unit) {
        val before = shot()
        act()
        rule.waitUntil(10000) { !shot().sameAs(before) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun twoPhotosPreviewFollowsPresetTemplateColourAndLineOrder() {
        start(photo("a"), photo("b"))
        rule.onNodeWithText("Foto 1 dari 2").assertExists()
        changes { click("ACME STORE TWO") }
        changes { click("Template"); click("Audit Lapangan Digital LED") }
        // The editable fields must hold what the preset filled in: name, address and coordinates
        // to six decimals.
        click("Kustom")
        // The preset filled the whole location.
        rule.onNodeWithText("ACME STORE TWO").assertExists()
        rule.onNodeWithText("Jl. Contoh No.2, Kota Contoh").assertExists()
        rule.onNodeWithText("Lat -6.223680, Lng 106.845001").assertExists()
        changes { clickDesc("Red") }
        // The ends of the line order cannot move past the list.
        rule.onNodeWithContentDescription("Naikkan TIME").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Turunkan INDEX").assertIsNotEnabled()
        // Moving TIME down puts ADDRESS at the top and makes TIME movable up again.
        changes { clickDesc("Turunkan TIME") }
        rule.onNodeWithText("1. ADDRESS").assertExists()
        rule.onNodeWithContentDescription("Naikkan TIME").assertIsEnabled()
    }

    @Test
    fun anOldCustomAddressIsNotUsedWhenCustomLocationIsOff() {
        // A saved custom address with custom location off must not reach the address field, which
        // shows the first preset's address instead.
        TimestampPreferences.saveConfig(ctx, TimestampConfig(useCustomLocation = false, customAddress = "Jl. Lama"))
        start(photo("o"))
        click("Kustom")
        // The live point comes with the live address.
        rule.onNodeWithText("Alamat").assertTextContains(defaultStorePresets[0].address)
    }

    // Native graphics, whose decoder refuses a file that is no image.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickThatCannotBeDecodedClearsThePreview() {
        start(photo("d"))
        click("Gallery")
        // A text file with a .jpg name; the preview must vanish rather than keep the previous
        // photo.
        answer(Intent().setData(Uri.fromFile(File(ctx.cacheDir, "bad.jpg").apply { writeText("no image") })))
        rule.waitUntil(10000) { rule.onAllNodesWithContentDescription("Preview Timestamp Kustom").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun pickersAndExifSetTheStampTime() {
        val f = photo("e")
        // DateTimeOriginal uses yyyy:MM:dd HH:mm:ss, so this is 4 March 2023 at 05:06:07, expected
        // later as "04/03/2023  05:06:07".
        ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2023:03:04 05:06:07"); saveAttributes() }
        start(f)
        click("Kustom")
        // DatePickerDialog counts months from zero, so updateDate(2024, 1, 29) is 29 February
        // 2024, a leap day, shown as "29/02/2024".
        click("Tanggal")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 1, 29); getButton(BUTTON_POSITIVE).performClick() }
        click("Jam")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(7, 5); getButton(BUTTON_POSITIVE).performClick() }
        // Seconds are left out of the match, as the time picker sets only hours and minutes.
        waitFor("29/02/2024  07:05:")
        // This replaces the picked time with the photo's own EXIF time.
        click("EXIF Foto")
        waitFor("04/03/2023  05:06:07")
    }

    @Test
    fun mapsLinkFillsTheLocationOrSaysItFailed() {
        start(photo("m"))
        click("Kustom")
        // Latitude -6.3 and longitude 106.7 follow the "@", shown with six decimals; the address
        // comes from Geo.
        rule.onNodeWithText("Link Google Maps").performTextInput("https://www.google.com/maps/@-6.3,106.7,17z")
        click("Ekstrak")
        waitFor("Lat -6.300000, Lng 106.700000")
        rule.onNodeWithText("Jl. Peta, Jakarta").assertExists()
        // A link without coordinates must end in the failure toast.
        rule.onNodeWithText("Link Google Maps").performTextReplacement("https://example.com/toko")
        click("Ekstrak")
        rule.waitUntil(10000) { ShadowToast.getTextOfLatestToast() == "Gagal mengekstrak koordinat dari link" }
    }

    @Test
    fun mapPickerReturnsPointAndAddress() {
        start(photo("p"))
        click("Kustom")
        click("Pilih di Peta")
        // A tap on the tile's top-left corner moves the point there; a typed latitude then wins.
        rule.onNodeWithContentDescription("Peta Lokasi").performTouchInput { click(Offset(0f, 0f)) }
        // The test expects the tapped corner at longitude 106.737671, which the typed latitude
        // below leaves unchanged.
        rule.onNodeWithText("Longitude").assertTextContains("106.737671")
        rule.onNodeWithText("Latitude").performTextReplacement("-6.5")
        rule.onNodeWithText("Gunakan Lokasi Ini").performClick()
        waitFor("Lat -6.500000, Lng 106.737671")
        rule.onNodeWithText("Jl. Peta, Jakarta").assertExists()
    }

    @Test
    fun batchSaveWritesTwoStampedFiles() {
        start(photo("a"), photo("b"))
        click("Generate & Simpan (2 Foto)")
        rule.waitUntil(10000) { album.size == 2 }
        // Sorted names end in "_1.jpg" and "_2.jpg", one file per photo in order.
        assertEquals(listOf("1.jpg", "2.jpg"), album.map { it.substringAfterLast('_') })
    }

    @Test
    fun saveImageOpensTheShareChooser() {
        start(photo("s"))
        click("Simpan Image")
        // peekNextStartedActivity leaves the intent queued, so it is polled until the chooser
        // shows up.
        rule.waitUntil(10000) { shadowOf(ctx).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
    }

    @Test
    fun videoFrameIsScrubbedAndSaved() {
        // Eight arbitrary bytes; the shadow serves the duration and frames registered for this
        // data source, whatever the content.
        val v = Uri.fromFile(File(ctx.cacheDir, "v.mp4").apply { writeBytes(ByteArray(8)) })
        // A duration of 4000 ms appears as 4.0 in the text waited for below.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, v), METADATA_KEY_DURATION, "4000")
        // Frame times are in microseconds: 40 by 40 at 0, and 64 by 32 at 2,000,000, which is 2 s.
        ShadowMediaMetadataRetriever.addFrame(ctx, v, 0L, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addFrame(ctx, v, 2_000_000L, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888))
        start(photo("v"))
        click("Video")
        answer(Intent().setData(v))
        waitFor("Durasi: 4.0 dtk")
        // The slider is found by its SetProgress action; 2000 moves it to 2 s, which the text then
        // shows as 2.0.
        rule.onNode(SemanticsMatcher.keyIsDefined(SetProgress)).performSemanticsAction(SetProgress) { it(2000f) }
        waitFor("2.0 dtk")
        click("Generate Frame Video & Simpan")
        rule.waitUntil(10000) { album.any { "_VIDFRAME" in it } }
        // The saved frame is the scrubbed one (64 x 32), not the first.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only the size is read; album[0] is the first name in sorted
        // order.
        BitmapFactory.decodeFile(File(TimestampRenderer.albumDir(ctx), album[0]).path, o)
        assertEquals(64 to 32, o.outWidth to o.outHeight)
    }

    @Test
    fun geocoderFailureGivesEmptyAddress() {
        // Latitude 91 makes Geo throw, and reverseGeocodeAddress must answer with an empty string
        // rather than fail.
        assertEquals("", runBlocking { reverseGeocodeAddress(ctx, 91.0, 0.0) })
    }
}
