/*
 * Exercises the stamping code on Robolectric: PhotoSaver for shutter photos, decodeFrameBitmap and
 * renderStampedBitmap for the studio path, renderOverlayOntoBitmap for where the stamp box and
 * logo land, and stampLines for the text lines. The drawing tests run in native graphics mode so
 * that pixels can be read back. The tests built on boxed find the stamp by scanning for pure
 * black, which its opaque background and zero margin make possible. Source pictures are split into
 * two coloured halves, so mirroring and rotation show up as colours moving to known pixels.
 */
package com.example.svotimestamp.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.svotimestamp.model.AddressDisplayMode
import com.example.svotimestamp.model.AltSpeedMode
import com.example.svotimestamp.model.CameraFilterMode
import com.example.svotimestamp.model.CompassStyle
import com.example.svotimestamp.model.GpsFormatMode
import com.example.svotimestamp.model.LogoPlacementMode
import com.example.svotimestamp.model.MarginMode
import com.example.svotimestamp.model.StampPosition
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.ui.camera.CustomLogoLoader
import com.example.svotimestamp.ui.camera.PhotoSaver
import com.example.svotimestamp.ui.customstamp.decodeFrameBitmap
import com.example.svotimestamp.ui.customstamp.renderStampedBitmap
import com.example.svotimestamp.ui.customstamp.saveCustomLogoFromUri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

@RunWith(AndroidJUnit4::class)
class TimestampRendererTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // An opaque black box with no margin, so the stamp fills its corner.
    private val boxed = TimestampConfig(
        backgroundAlpha = 255, marginMode = MarginMode.NONE, customText = "Audit", exifTags = listOf("Tag1", "Tag2")
    )

    /**
     * Builds a w by h picture with colour left on its left half and colour right on its right
     * half. The whole bitmap is first filled with right, then a rectangle from x=0 to w/2 is
     * painted left; for w=400 that makes columns 0–199 left and 200–399 right.
     */
    private fun halves(w: Int, h: Int, left: Int, right: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        eraseColor(right)
        Canvas(this).drawRect(0f, 0f, w / 2f, h.toFloat(), Paint().apply { color = left })
    }

    /**
     * Copies every pixel row by row into one array, so pixel (x, y) sits at index y*width + x; the
     * tests recover x and y from that index with % and /.
     */
    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shutterStampsMirroredPhotoAndSavesItWithExif() {
        // A fixed instant, so the EXIF time read back can be compared exactly.
        val date = Date(1_700_000_000_000L)
        val telemetry = LiveTelemetry(date = date, latitude = -6.2, longitude = 106.8)
        val stamped = AtomicReference<Bitmap?>()
        val raw = halves(400, 300, Color.RED, Color.BLUE)
        // Runs the saver directly on the left-red, right-blue frame with the true flag and
        // keepOriginalImage on. The stamped bitmap comes back through the AtomicReference, and the
        // call returns the saved file.
        val file = PhotoSaver(boxed.copy(keepOriginalImage = true), ctx, raw, telemetry, true, stamped)()!!

        // (2, 2) was red in the raw frame and is blue here, so the halves were swapped. (398, 298)
        // is black because the opaque stamp box fills that corner.
        assertEquals(Color.BLUE, stamped.get()!!.getPixel(2, 2))
        assertEquals(Color.BLACK, stamped.get()!!.getPixel(398, 298))
        assertEquals(TimestampRenderer.albumDir(ctx), file.parentFile)
        assertTrue(file.name.startsWith("SVO_TS_"))
        // keepOriginalImage leaves an unstamped copy next to the stamped photo, named with _ORIG
        // before .jpg.
        assertTrue(File(file.parentFile, file.name.replace(".jpg", "_ORIG.jpg")).exists())
        val meta = TimestampRenderer.readExifFromUri(ctx, Uri.fromFile(file))
        assertEquals(date.time, meta.dateTimeMillis)
        // The 1e-5 tolerance allows for rounding when the degrees are stored as EXIF rationals.
        assertEquals(-6.2, meta.latitude!!, 1e-5)
        assertEquals(106.8, meta.longitude!!, 1e-5)
        // The image description joins the custom text and each EXIF tag with ", ".
        assertEquals("Audit, Tag1, Tag2", ExifInterface(file).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun studioDecodesUprightWithinBoundsThenStampsWithFilter() {
        // Stored sideways: upright it is 1000 wide and red on top.
        val f = File(ctx.cacheDir, "turned.jpg")
        f.outputStream().use { halves(2000, 1000, Color.RED, Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(f).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val src = decodeFrameBitmap(ctx, Uri.fromFile(f))!!
        // decodeFrameBitmap applies the EXIF rotation and scales the result down: the upright
        // 1000×2000 comes back as 720×1440, the same 1:2 shape at 0.72 scale.
        assertEquals(720 to 1440, src.width to src.height)
        // Sampling the middle column at y=100 and y=1340 finds red above and blue below, so the
        // old left half is now on top; the > 200 thresholds allow for JPEG loss.
        assertTrue(Color.red(src.getPixel(360, 100)) > 200 && Color.blue(src.getPixel(360, 1340)) > 200)

        // TOP_LEFT with a green box and a black-and-white filter: the corner pixel must stay pure
        // green, so the filter reaches the photo but not the stamp.
        val cfg = boxed.copy(position = StampPosition.TOP_LEFT, backgroundColor = Color.GREEN, cameraFilter = CameraFilterMode.BLACK_AND_WHITE)
        val out = renderStampedBitmap(ctx, src, mutableStateOf(cfg), mutableStateOf(null), mutableStateOf(null))!!
        assertEquals(Color.GREEN, out.getPixel(1, 1))
        val p = out.getPixel(715, 1435)
        // (715, 1435) was blue in the source. Equal red, green and blue with blue under 200 shows
        // the filter turned it grey.
        assertTrue(Color.blue(p) < 200 && Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p))

        // A missing file decodes to null. A content URI that no provider serves gives an
        // all-default ExifPhotoMetadata instead of throwing.
        assertNull(decodeFrameBitmap(ctx, Uri.fromFile(File(ctx.cacheDir, "missing.jpg"))))
        assertEquals(ExifPhotoMetadata(), TimestampRenderer.readExifFromUri(ctx, Uri.parse("content://nowhere/x")))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun stampSitsAtEachOfTheSevenPoints() {
        // For each StampPosition, draws the stamp on a fresh white 300×300 picture and collects
        // the indices of its black pixels.
        for (pos in StampPosition.entries) {
            val base = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            val px = TimestampRenderer.renderOverlayOntoBitmap(ctx, base, boxed.copy(position = pos), LiveTelemetry()).pixels()
            val box = px.indices.filter { px[it] == Color.BLACK }
            // The box's centre, in thirds of the picture.
            val col = box.sumOf { it % 300 } / box.size / 100
            // Integer division of the mean y by 100 gives 0, 1 or 2; for example, a box centred at
            // y=260 gives row 2.
            val row = box.sumOf { it / 300 } / box.size / 100
            val name = pos.name
            // The expected cell comes from the enum name: LEFT or RIGHT expects column 0 or 2 and
            // TOP or BOTTOM expects row 0 or 2. A name with neither word expects 1 on that axis.
            assertEquals(name, if ("LEFT" in name) 0 else if ("RIGHT" in name) 2 else 1, col)
            assertEquals(name, if ("TOP" in name) 0 else if ("BOTTOM" in name) 2 else 1, row)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun uploadedLogoGoesBesideTextInCornerOrBothElseAppLogo() = runBlocking {
        // A 20×20 all-green PNG, encoded to bytes and served by the shadow content resolver for
        // the picker URI.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val picked = Uri.parse("content://picker/logo")
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png) }
        // saveCustomLogoFromUri copies the picked image and returns the URI kept in customLogoUri.
        // The text stamp is bottom right and the corner logo is top left, so the two land in
        // different halves.
        val cfg = TimestampConfig(
            showLogo = true, customLogoUri = saveCustomLogoFromUri(ctx, picked)!!, logoAlpha = 255,
            position = StampPosition.BOTTOM_RIGHT, logoPosition = StampPosition.TOP_LEFT
        )
        // Loads the saved logo back as a bitmap, which seen passes in through
        // LiveTelemetry.customLogoBitmap.
        val logo = CustomLogoLoader(ctx, cfg)()!!
        // Where the colour shows: (top half, bottom half).
        fun seen(mode: LogoPlacementMode, custom: Bitmap?, colour: Int): Pair<Boolean, Boolean> {
            val base = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            val px = TimestampRenderer.renderOverlayOntoBitmap(ctx, base, cfg.copy(logoPlacementMode = mode), LiveTelemetry(customLogoBitmap = custom)).pixels()
            val at = px.indices.filter { px[it] == colour }
            // An index below 150*300 = 45000 is a pixel in rows 0–149, the top half.
            return at.any { it < 150 * 300 } to at.any { it >= 150 * 300 }
        }
        // INLINE_WITH_TEXT shows green only beside the bottom-right text, CORNER_POSITION only at
        // the top-left logo spot, and BOTH in both halves.
        assertEquals(false to true, seen(LogoPlacementMode.INLINE_WITH_TEXT, logo, Color.GREEN))
        assertEquals(true to false, seen(LogoPlacementMode.CORNER_POSITION, logo, Color.GREEN))
        assertEquals(true to true, seen(LogoPlacementMode.BOTH, logo, Color.GREEN))
        // With no custom bitmap, CORNER_POSITION still draws a logo at the top left, found by the
        // colour 0xFF1565C0.
        assertEquals(true to false, seen(LogoPlacementMode.CORNER_POSITION, null, 0xFF1565C0.toInt()))
        // An empty customLogoUri makes the loader return null.
        assertNull(CustomLogoLoader(ctx, cfg.copy(customLogoUri = ""))())
    }

    @Test
    fun linesFollowTextOrderAndSkipBlankOrHiddenOnes() {
        val cfg = TimestampConfig(
            dateFormat = "yyyy", textOrder = listOf("INDEX", "CUSTOM_TEXT", "TIME", "GPS", "ALT_SPEED", "COMPASS"),
            customText = "Audit", gpsFormat = GpsFormatMode.NONE, showIndexNumber = true, currentIndexNumber = 7,
            showCompass = true, compassStyle = CompassStyle.NEEDLE_ONLY
        )
        val t = LiveTelemetry(date = Date(1_700_000_000_000L))
        // The lines are the index 7, the custom text and the year of the fixed date. GPS is NONE,
        // alt/speed is left off and a needle-only compass has no text, so those three entries add
        // no line.
        assertEquals(listOf("7", "Audit", "2023"), TimestampRenderer.stampLines(cfg, t))
        // A blank custom text and a hidden index drop out. ALT_ONLY gives only the altitude and
        // TEXT_ONLY gives the heading as text; t sets only the date, so 18.5 m and 0° come from
        // values left at their defaults.
        assertEquals(
            listOf("2023", "Alt: 18.5m", "0° N"),
            TimestampRenderer.stampLines(cfg.copy(customText = " ", showIndexNumber = false, showAltSpeed = true, altSpeedMode = AltSpeedMode.ALT_ONLY, compassStyle = CompassStyle.TEXT_ONLY), t)
        )
    }

    @Test
    fun addressModesPickTheirParts() {
        // Four comma-separated parts: street, district, city and province.
        val full = "Jl. Merdeka 1, Kec. Gambir, Kota Jakarta Pusat, DKI Jakarta"
        val cfg = TimestampConfig(textOrder = listOf("ADDRESS"), customAddress = "Alamat manual")
        fun lines(mode: AddressDisplayMode, address: String = full) =
            TimestampRenderer.stampLines(cfg.copy(addressMode = mode), LiveTelemetry(addressText = address, storeTitle = "Toko A"))
        assertEquals(listOf(full), lines(AddressDisplayMode.FULL_ADDRESS))
        // STREET_AND_CITY keeps the street and the city and skips the district and province;
        // CITY_AND_PROVINCE keeps the last two parts.
        assertEquals(listOf("Jl. Merdeka 1, Kota Jakarta Pusat"), lines(AddressDisplayMode.STREET_AND_CITY))
        assertEquals(listOf("Kota Jakarta Pusat, DKI Jakarta"), lines(AddressDisplayMode.CITY_AND_PROVINCE))
        // PRESET_STORE_FULL puts the store title on its own line before the full address.
        assertEquals(listOf("Toko A", full), lines(AddressDisplayMode.PRESET_STORE_FULL))
        // CUSTOM_MANUAL uses customAddress and ignores the telemetry address.
        assertEquals(listOf("Alamat manual"), lines(AddressDisplayMode.CUSTOM_MANUAL))
        assertEquals(emptyList<String>(), lines(AddressDisplayMode.NONE))
        // Without a province the city is the last part.
        assertEquals(listOf("Jl. Contoh No.1, Kota Contoh"), lines(AddressDisplayMode.STREET_AND_CITY, "Jl. Contoh No.1, Kota Contoh"))
        assertEquals(listOf("Kota Contoh"), lines(AddressDisplayMode.CITY_AND_PROVINCE, "Jl. Contoh No.1, Kota Contoh"))
        // An empty address gives no line at all, not an empty one.
        assertEquals(emptyList<String>(), lines(AddressDisplayMode.CITY_AND_PROVINCE, ""))
    }
}
