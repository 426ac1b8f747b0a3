/*
 * Turns a camera frame into the stamped photo and handles the files around it.
 * renderOverlayOntoBitmap copies the frame through an optional colour matrix and mirror, sizes
 * everything from the photo's shorter side, and builds the text lines from the config order. It
 * then asks a fresh Sheet for spots for the text block, map, compass and corner logo, in that
 * order, so the block gets first claim on its point yet is drawn last, on top. The other functions
 * save the result as a tagged JPEG, decode picked photos upright within a size bound, read their
 * EXIF, and copy or load a custom logo.
 */
package com.example.svotimestamp.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import androidx.exifinterface.media.ExifInterface
import com.example.svotimestamp.R
import com.example.svotimestamp.model.AddressDisplayMode
import com.example.svotimestamp.model.CameraFilterMode
import com.example.svotimestamp.model.CompassStyle
import com.example.svotimestamp.model.LogoPlacementMode
import com.example.svotimestamp.model.MarginMode
import com.example.svotimestamp.model.StampFontFamily
import com.example.svotimestamp.model.StampPosition
import com.example.svotimestamp.model.TimestampConfig
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the stamp onto photos and reads and writes the photo files.
 */
object TimestampRenderer {

    /**
     * The app's own album: every stamped photo is written here and the built-in album lists it.
     */
    fun albumDir(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir, "SVO_Timestamp").apply { mkdirs() }

    /**
     * Pattern with no zone, shared by saving and reading, so a date written by
     * saveStampedPhotoWithExif parses back in readExifFromUri to the same wall-clock time.
     */
    private const val EXIF_DATE = "yyyy:MM:dd HH:mm:ss"

    /**
     * Returns a new bitmap of the frame's size and only reads baseBitmap; the mirror acts inside
     * save and restore, so it flips the frame alone and the stamp is never reversed.
     */
    fun renderOverlayOntoBitmap(
        context: Context,
        baseBitmap: Bitmap,
        config: TimestampConfig,
        liveTelemetry: LiveTelemetry,
        isMirror: Boolean = false
    ): Bitmap {
        val w = baseBitmap.width
        val h = baseBitmap.height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val basePaint = Paint(Paint.FILTER_BITMAP_FLAG)
        filterMatrix(config.cameraFilter)?.let { basePaint.colorFilter = ColorMatrixColorFilter(it) }
        canvas.save()
        if (isMirror) canvas.scale(-1f, 1f, w / 2f, h / 2f)
        canvas.drawBitmap(baseBitmap, 0f, 0f, basePaint)
        canvas.restore()

        // Sizes follow the photo, so a stamp looks the same on a 1080 px shot as on a 4000 px one.
        val k = min(w, h) / 1080f
        // A 3000 x 4000 photo gives k of about 2.78, so the text starts near 83 px before the font
        // size factor, and may shrink further down.
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 30f * k * config.fontSize.scaleFactor
            typeface = typefaceOf(config.fontFamily)
            color = config.textColor
            alpha = config.textAlpha
            // A transparent box is the default, so the shadow keeps light text readable on a light photo.
            setShadowLayer(2f * k, k, k, Color.argb(config.textAlpha * 3 / 4, 0, 0, 0))
        }
        // Measured before any shrink, so the margin and padding stay put when a long line later
        // makes the text smaller.
        val lineH = text.fontMetrics.let { it.descent - it.ascent }
        // PRINTABLE on a 3000 px short side gives a 180 px margin, the distance Sheet keeps from
        // every edge.
        val margin = when (config.marginMode) {
            MarginMode.NONE -> 0f
            MarginMode.ONE_LINE -> lineH
            // Prints lose a few percent at each edge when trimmed, so the stamp keeps clear of it.
            MarginMode.PRINTABLE -> min(w, h) * 0.06f
        }
        // Padding sits inside the block's box and doubles as the gap Sheet leaves between items
        // stacked at one point.
        val pad = lineH * 0.35f
        val sheet = Sheet(w, h, margin, pad)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

        val lines = stampLines(config, liveTelemetry)
        val logo = if (config.showLogo) {
            liveTelemetry.customLogoBitmap ?: BitmapFactory.decodeResource(context.resources, R.drawable.svo_logo)
        } else null
        val logoW = w * config.logoSizePercent / 100f
        // The logo keeps its aspect at a width taken from the photo: 10 percent of 4000 px is 400
        // px, so a 200 x 100 logo stands 200 px; max(1, ...) keeps a zero width from dividing by
        // zero.
        val logoH = logo?.let { logoW * it.height / max(1, it.width) } ?: 0f
        // The two checks are not exclusive: a placement mode that is neither CORNER_POSITION nor
        // INLINE_WITH_TEXT draws the logo both beside the text and on its own.
        val inlineLogo = logo.takeIf { config.logoPlacementMode != LogoPlacementMode.CORNER_POSITION }
        val cornerLogo = logo.takeIf { config.logoPlacementMode != LogoPlacementMode.INLINE_WITH_TEXT }

        val iconW = if (inlineLogo != null) logoW + if (lines.isEmpty()) 0f else pad else 0f
        var textW = lines.maxOfOrNull { text.measureText(it) } ?: 0f
        // A long address at a big size would run off the photo, so the text shrinks to fit its width.
        val room = w - 2 * (margin + pad) - iconW
        // With 900 px of room and a 1200 px widest line the text size is scaled by 0.75; when
        // margins and logo leave no room at all, the text keeps its size.
        if (textW > room && room > 0) {
            text.textSize *= room / textW
            textW = room
        }
        val tfm = text.fontMetrics
        val rowH = tfm.descent - tfm.ascent
        val textH = lines.size * rowH
        val iconH = if (inlineLogo != null) logoH else 0f
        // The text block is placed first so it keeps its spot; the extras stack beside it.
        val block = if (lines.isNotEmpty() || inlineLogo != null) {
            // The block is as tall as the taller of the text and the inline logo, plus a padding
            // band at top and bottom.
            sheet.place(config.position, iconW + textW + 2 * pad, max(textH, iconH) + 2 * pad)
        } else null

        val map = liveTelemetry.miniMapBitmap
        if (config.showMap && map != null) {
            // The map side follows k too, and its height keeps the map bitmap's aspect; the shared
            // paint's alpha is reset before each bitmap it draws.
            val side = config.mapSizePx * k
            paint.alpha = config.mapAlpha
            canvas.drawBitmap(map, null, sheet.place(config.mapPosition, side, side * map.height / max(1, map.width)), paint)
        }
        if (config.showCompass && config.compassStyle != CompassStyle.TEXT_ONLY) {
            val side = 170f * k
            drawCompass(context, canvas, config.compassStyle, liveTelemetry.compassDegree, sheet.place(config.compassPosition, side, side))
        }
        if (cornerLogo != null) {
            paint.alpha = config.logoAlpha
            canvas.drawBitmap(cornerLogo, null, sheet.place(config.logoPosition, logoW, logoH), paint)
        }
        if (block != null) {
            canvas.drawRect(block, Paint().apply { color = config.backgroundColor; alpha = config.backgroundAlpha })
            if (inlineLogo != null) {
                paint.alpha = config.logoAlpha
                // The logo is centred vertically, so a logo taller than the text sets the block
                // height and the text sits in its middle.
                val top = block.centerY() - logoH / 2
                canvas.drawBitmap(inlineLogo, null, RectF(block.left + pad, top, block.left + pad + logoW, top + logoH), paint)
            }
            val left = block.left + pad + iconW
            // Ascent is negative, so subtracting it moves from the top of the centred text stack
            // down to the first baseline: with the block centred at y 500 and two 40 px rows, the
            // stack starts at 460.
            var baseline = block.centerY() - textH / 2 - tfm.ascent
            for (line in lines) {
                // Lines lean towards the edge the block sits at.
                val slack = textW - text.measureText(line)
                // Slack is how much shorter this line is than the widest: with 600 and 400 px,
                // right-side blocks start it 200 px in and centred ones 100 px in.
                val x = when (config.position) {
                    StampPosition.TOP_LEFT, StampPosition.BOTTOM_LEFT -> left
                    StampPosition.TOP_RIGHT, StampPosition.BOTTOM_RIGHT -> left + slack
                    else -> left + slack / 2
                }
                canvas.drawText(line, x, baseline, text)
                baseline += rowH
            }
        }
        return out
    }

    /**
     * The stamp's text lines in the configured order, blank ones left out.
     */
    internal fun stampLines(config: TimestampConfig, t: LiveTelemetry): List<String> =
        config.textOrder.flatMap { key ->
            when (key) {
                "TIME" -> listOf(config.formatTimestamp(t.date))
                "ADDRESS" -> addressLines(config, t)
                "GPS" -> listOf(config.formatGpsCoordinates(t.latitude, t.longitude))
                "CUSTOM_TEXT" -> listOf(config.customText)
                "ALT_SPEED" -> listOfNotNull(config.formatAltSpeed(t.altitudeMeters, t.speedKmh).takeIf { config.showAltSpeed })
                "COMPASS" -> listOfNotNull(config.formatCompassHeading(t.compassDegree)
                    .takeIf { config.showCompass && config.compassStyle != CompassStyle.NEEDLE_ONLY })
                "INDEX" -> listOfNotNull(config.currentIndexNumber.toString().takeIf { config.showIndexNumber })
                else -> emptyList()
            }
        }.filter { it.isNotBlank() }

    /**
     * With "a, b, c, d" the city is c, so STREET_AND_CITY gives "a, c" and CITY_AND_PROVINCE "c,
     * d"; with "a, b" the city is b. A single part appears once because distinct removes the
     * repeat. An empty address gives city -1, so max(city, 0) drops nothing and both modes yield
     * an empty line, which stampLines drops as blank.
     */
    private fun addressLines(config: TimestampConfig, t: LiveTelemetry): List<String> {
        val parts = t.addressText.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // A full address reads "street, district, city, province": with four parts or more the
        // city is the one before the province, in a shorter one it is the last.
        val city = if (parts.size >= 4) parts.size - 2 else parts.lastIndex
        return when (config.addressMode) {
            AddressDisplayMode.FULL_ADDRESS -> listOf(t.addressText)
            AddressDisplayMode.STREET_AND_CITY ->
                listOf(if (parts.isEmpty()) "" else listOf(parts.first(), parts[city]).distinct().joinToString(", "))
            AddressDisplayMode.CITY_AND_PROVINCE -> listOf(parts.drop(max(city, 0)).joinToString(", "))
            AddressDisplayMode.PRESET_STORE_FULL -> listOf(t.storeTitle, t.addressText)
            AddressDisplayMode.CUSTOM_MANUAL -> listOf(config.customAddress)
            AddressDisplayMode.NONE -> emptyList()
        }
    }

    /**
     * NORMAL returns null so no colour filter is set. COOL scales red to 85 percent, green to 95
     * and blue to 115. HIGH_CONTRAST multiplies each channel by 1.5 and subtracts 64: 128 stays
     * 128, 200 becomes 236, 40 clamps to 0. Alpha passes through every matrix unchanged.
     */
    private fun filterMatrix(mode: CameraFilterMode): ColorMatrix? = when (mode) {
        CameraFilterMode.NORMAL -> null
        CameraFilterMode.BLACK_AND_WHITE -> ColorMatrix().apply { setSaturation(0f) }
        CameraFilterMode.SEPIA -> ColorMatrix(floatArrayOf(
            0.393f, 0.769f, 0.189f, 0f, 0f,
            0.349f, 0.686f, 0.168f, 0f, 0f,
            0.272f, 0.534f, 0.131f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        ))
        CameraFilterMode.COOL -> ColorMatrix().apply { setScale(0.85f, 0.95f, 1.15f, 1f) }
        CameraFilterMode.HIGH_CONTRAST -> ColorMatrix(floatArrayOf(
            1.5f, 0f, 0f, 0f, -64f,
            0f, 1.5f, 0f, 0f, -64f,
            0f, 0f, 1.5f, 0f, -64f,
            0f, 0f, 0f, 1f, 0f
        ))
    }

    // No font file ships with the app, so every family maps to a system typeface.
    private fun typefaceOf(family: StampFontFamily): Typeface = when (family) {
        StampFontFamily.DEFAULT -> Typeface.DEFAULT
        StampFontFamily.DIGITAL_LED -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        StampFontFamily.SANS_BOLD -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        StampFontFamily.MONOSPACE -> Typeface.MONOSPACE
        StampFontFamily.SERIF -> Typeface.SERIF
        StampFontFamily.CONDENSED -> Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }

    /**
     * LETTERS_AND_TEXT draws a translucent dark disc with four letters, each drawn at the top edge
     * and turned about the centre; other styles reaching here draw the dial image and a needle
     * image turned by minus the heading. At heading 90, N turns to the left edge and E to the top.
     */
    private fun drawCompass(context: Context, canvas: Canvas, style: CompassStyle, heading: Float, r: RectF) {
        val cx = r.centerX()
        val cy = r.centerY()
        // The needle and the letters turn against the heading, so they keep pointing north.
        if (style == CompassStyle.LETTERS_AND_TEXT) {
            canvas.drawCircle(cx, cy, r.width() / 2, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66000000 })
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = r.width() / 5
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT_BOLD
            }
            listOf("N", "E", "S", "W").forEachIndexed { i, letter ->
                p.color = if (i == 0) Color.RED else Color.WHITE
                canvas.save()
                canvas.rotate(i * 90f - heading, cx, cy)
                canvas.drawText(letter, cx, r.top + p.textSize, p)
                canvas.restore()
            }
        } else {
            val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
            canvas.drawBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.luopandi), null, r, paint)
            canvas.save()
            canvas.rotate(-heading, cx, cy)
            canvas.drawBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.luopanzhen), null, r, paint)
            canvas.restore()
        }
    }

    /**
     * Places items at the seven points; items sharing a point stack away from its edge.
     */
    private class Sheet(val w: Int, val h: Int, val margin: Float, val gap: Float) {
        /**
         * Per point, the height used so far plus gaps; a new Sheet each render starts every point
         * empty.
         */
        private val taken = mutableMapOf<StampPosition, Float>()

        /**
         * Call order decides who sits nearest the edge. At BOTTOM_LEFT with gap 10, a 100 px item
         * sits on the bottom margin and reserves 110, so a 50 px item next sits 110 px higher. Top
         * points and CENTER stack downward; bottom points stack upward.
         */
        fun place(pos: StampPosition, bw: Float, bh: Float): RectF {
            val shift = taken[pos] ?: 0f
            taken[pos] = shift + bh + gap
            val x = when (pos) {
                StampPosition.TOP_LEFT, StampPosition.BOTTOM_LEFT -> margin
                StampPosition.TOP_RIGHT, StampPosition.BOTTOM_RIGHT -> w - bw - margin
                else -> (w - bw) / 2
            }
            val y = when (pos) {
                StampPosition.TOP_LEFT, StampPosition.TOP_CENTER, StampPosition.TOP_RIGHT -> margin + shift
                StampPosition.CENTER -> (h - bh) / 2 + shift
                else -> h - bh - margin - shift
            }
            return RectF(x, y, x + bw, y + bh)
        }
    }

    /**
     * Returns the written file, or null on an IOException. The name uses the telemetry date, not
     * the clock at saving; if name.jpg exists, the first free of name_2.jpg, name_3.jpg and so on
     * is taken.
     */
    fun saveStampedPhotoWithExif(
        context: Context,
        bitmap: Bitmap,
        config: TimestampConfig,
        telemetry: LiveTelemetry,
        suffix: String = ""
    ): File? = try {
        val dir = albumDir(context)
        val base = config.fileNamePrefix + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(telemetry.date) + suffix
        // Two saves within one second (or at one custom time) must not overwrite each other.
        val file = generateSequence(1) { it + 1 }
            .map { File(dir, if (it == 1) "$base.jpg" else "${base}_$it.jpg") }
            .first { !it.exists() }
        // A false return from compress leaves a partial file, which is removed before failing.
        val written = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        if (!written) {
            file.delete()
            throw IOException("JPEG encoding failed")
        }
        val exifDate = SimpleDateFormat(EXIF_DATE, Locale.US).format(telemetry.date)
        // The non-blank custom text and EXIF tags joined with ", ", empty when there are none; it
        // fills both the description and the user comment.
        val note = (listOf(config.customText) + config.exifTags).filter { it.isNotBlank() }.joinToString(", ")
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate)
            setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, exifDate)
            setAttribute(ExifInterface.TAG_DATETIME, exifDate)
            setLatLong(telemetry.latitude, telemetry.longitude)
            setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, note)
            setAttribute(ExifInterface.TAG_USER_COMMENT, note)
            saveAttributes()
        }
        file
    } catch (e: IOException) {
        null
    }

    /**
     * Reads the URI up to three times: bounds only, the sampled pixels, then EXIF. An unreadable
     * size, an unopenable stream or any exception gives null.
     */
    fun decodeOrientedBitmapFromUri(context: Context, uri: Uri, maxDim: Int): Bitmap? = try {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            null
        } else {
            // Decoding at a power-of-two sample first keeps a 50 MP photo from filling the memory.
            var sample = 1
            // For 8000 x 6000 and maxDim 1500 the loop stops at 4, since 8000/8 is under 1500, so
            // 2000 x 1500 is decoded; sampling never takes the long side below maxDim.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }?.let { bmp ->
                val exif = resolver.openInputStream(uri)?.use { ExifInterface(it) }
                // The exact fit happens here: 2000 x 1500 scales by 0.75 to 1500 x 1125. Scaling
                // comes first, then the EXIF rotation, then the flip, so the flip acts on the
                // upright image; with none of them the decoded bitmap is returned as is.
                val scale = min(1f, maxDim / max(bmp.width, bmp.height).toFloat())
                val m = Matrix().apply {
                    postScale(scale, scale)
                    postRotate(exif?.rotationDegrees?.toFloat() ?: 0f)
                    if (exif?.isFlipped == true) postScale(-1f, 1f)
                }
                if (m.isIdentity) bmp else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Prefers the original date over the plain date tag. An unparsable date leaves millis null but
     * keeps the raw text; no location gives null coordinates; any failure gives empty metadata.
     */
    fun readExifFromUri(context: Context, uri: Uri): ExifPhotoMetadata = try {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val exif = ExifInterface(input)
            val raw = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
            // SimpleDateFormat reads the wall-clock time in the device's zone.
            val millis = raw?.let { runCatching { SimpleDateFormat(EXIF_DATE, Locale.US).parse(it)?.time }.getOrNull() }
            val latLng = exif.latLong
            ExifPhotoMetadata(millis, raw, latLng?.get(0), latLng?.get(1))
        } ?: ExifPhotoMetadata()
    } catch (e: Exception) {
        ExifPhotoMetadata()
    }

    /**
     * Copies the picked file byte for byte into the private logos folder and returns its file URI
     * string; null if the source cannot be opened or any step throws.
     */
    fun saveCustomLogoFromUri(context: Context, uri: Uri): String? = try {
        val dir = File(context.filesDir, "logos").apply { mkdirs() }
        // A new name for each upload, so screens keyed on the logo URI load the new picture.
        val file = File(dir, "logo_${System.currentTimeMillis()}")
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
            Uri.fromFile(file).toString()
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Accepts a bare path, read as a file, or a URI with a scheme, such as the one from
     * saveCustomLogoFromUri, opened through the resolver; blank input or any failure gives null.
     */
    fun loadCustomLogoBitmap(context: Context, uriString: String): Bitmap? {
        if (uriString.isBlank()) return null
        return try {
            val uri = Uri.parse(uriString)
            val input = if (uri.scheme == null) File(uriString).inputStream() else context.contentResolver.openInputStream(uri)
            input?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }
}
