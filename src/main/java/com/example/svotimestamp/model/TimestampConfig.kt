/*
 * Holds every setting for a camera timestamp overlay as an immutable data class with defaults, and
 * turns those settings plus live readings into text. getEffectiveDate picks the stamp time from
 * the system clock, a supplied EXIF value or a calendar built from the custom fields, which can be
 * advanced by an elapsed offset. Each formatting method reads one or two settings (dateFormat,
 * gpsFormat, useMetricUnits, altSpeedMode) and returns a string. Some of them return an empty
 * string for the "None" format or GpsFormatMode.NONE. Nothing changes after construction, so the
 * methods can be called in any order.
 */
package com.example.svotimestamp.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor

/**
 * customMonth is 1-based (10 means October), because getCustomCalendarDate subtracts one before
 * setting Calendar.MONTH; the colour fields are ARGB ints kept apart from the separate alpha
 * fields.
 */
data class TimestampConfig(
    val dateFormat: String = "dd MMM yyyy HH:mm:ss",
    val timeSourceMode: TimeSourceMode = TimeSourceMode.REALTIME,
    val customYear: Int = 2026,
    val customMonth: Int = 10,
    val customDay: Int = 22,
    val customHour: Int = 11,
    val customMinute: Int = 30,
    val customSecond: Int = 0,
    val customMillisecond: Int = 0,
    val tickCustomTime: Boolean = true,
    val position: StampPosition = StampPosition.BOTTOM_RIGHT,
    val fontSize: StampFontSize = StampFontSize.NORMAL,
    val fontFamily: StampFontFamily = StampFontFamily.DEFAULT,
    val textColor: Int = 0xFFFFFFFF.toInt(),     // ARGB warna font
    val textAlpha: Int = 0xFF,
    val backgroundColor: Int = 0xFF000000.toInt(), // ARGB background
    val backgroundAlpha: Int = 0x00,
    val marginMode: MarginMode = MarginMode.ONE_LINE,
    val cameraFilter: CameraFilterMode = CameraFilterMode.NORMAL,
    val addressMode: AddressDisplayMode = AddressDisplayMode.FULL_ADDRESS,
    val gpsFormat: GpsFormatMode = GpsFormatMode.DMS,
    val useCustomLocation: Boolean = false,
    val selectedPresetCode: String = "",
    val customStoreName: String = "",
    val customAddress: String = "12 Sample Street, Example District, Example City",
    val customLat: Double = -6.198687,
    val customLng: Double = 106.742111,
    val locationRefreshSeconds: Int = 5,
    val customText: String = "",
    val savedCustomTexts: List<String> = listOf("SVO Timestamp Verified", "Kunjungan Operasional Cabang", "Audit Lapangan AcmeStudio"),
    val exifTags: List<String> = listOf("SVOTimestamp", "AcmeStudio", "Verified"),
    val textOrder: List<String> = listOf("TIME", "ADDRESS", "GPS", "CUSTOM_TEXT", "ALT_SPEED", "COMPASS", "INDEX"),
    
    // ---- Peta Kecil (Mini Map) ----
    val showMap: Boolean = false,
    val mapPosition: StampPosition = StampPosition.TOP_LEFT,
    val mapTypeSatellite: Boolean = false, // false = peta normal, true = satelit
    val mapAlpha: Int = 210,
    val mapSizePx: Int = 220,
    val mapZoom: Int = 16,
    
    // ---- Kompas / Azimuth Digital ----
    val showCompass: Boolean = false,
    val compassPosition: StampPosition = StampPosition.TOP_LEFT,
    val compassStyle: CompassStyle = CompassStyle.NEEDLE_AND_TEXT,
    val customCompassDegree: Float = 0f, // Arah custom dalam derajat (0 - 360)
    val useCustomCompass: Boolean = false, // Jika dicentang, gunakan arah custom
    
    // ---- Altitude & Speed ----
    val showAltSpeed: Boolean = false,
    val altSpeedMode: AltSpeedMode = AltSpeedMode.BOTH,
    val useMetricUnits: Boolean = true, // km/h, meter
    val customAltitudeMeters: Double = 18.5,
    val customSpeedKmh: Double = 0.0,
    
    // ---- Index Number ----
    val showIndexNumber: Boolean = false,
    val currentIndexNumber: Int = 1,
    
    // ---- Watermark Logo / QR Code ----
    val showLogo: Boolean = false,
    val customLogoUri: String = "", // URI gambar logo
    val logoPlacementMode: LogoPlacementMode = LogoPlacementMode.INLINE_WITH_TEXT,
    val logoPosition: StampPosition = StampPosition.BOTTOM_LEFT,
    val logoSizePercent: Int = 14,
    val logoAlpha: Int = 245,
    
    // ---- Camera Settings ----
    val cameraResolutionPref: String = "NATIVE_4_3",
    val frontCameraMirror: Boolean = true,
    val keepOriginalImage: Boolean = false, // Simpan juga gambar original tanpa timestamp
    val touchToCapture: Boolean = false,
    val shutterSound: Boolean = true,
    val showGridLines: Boolean = false,
    val alwaysShowZoomSlider: Boolean = true,
    val timerSeconds: Int = 0, // Timer dalam detik
    val videoHighQuality: Boolean = true,
    val fileNamePrefix: String = "SVO_TS_",
    val recordAudioWithVideo: Boolean = true
) {
    /**
     * Menghasilkan waktu efektif berdasarkan mode sumber waktu.
     * @param exifTimeMillis Waktu asli dari EXIF metadata jika dibaca dari galeri.
     * @param elapsedOffsetMs Offset jam berjalan (bila waktu custom & tickCustomTime == true).
     */
    fun getEffectiveDate(exifTimeMillis: Long? = null, elapsedOffsetMs: Long = 0L): Date {
        // The when is used as an expression, so it must cover every TimeSourceMode value, and a
        // new mode needs a branch here.
        return when (timeSourceMode) {
            TimeSourceMode.REALTIME -> Date(System.currentTimeMillis())
            TimeSourceMode.EXIF_ORIGINAL -> {
                // A null, zero or negative EXIF time falls back to the custom calendar, not to the
                // real clock.
                if (exifTimeMillis != null && exifTimeMillis > 0) {
                    Date(exifTimeMillis)
                } else {
                    getCustomCalendarDate(elapsedOffsetMs)
                }
            }
            TimeSourceMode.CUSTOM_MANUAL -> getCustomCalendarDate(elapsedOffsetMs)
        }
    }

    private fun getCustomCalendarDate(elapsedOffsetMs: Long): Date {
        // Calendar.getInstance starts from the current instant in the default time zone; every
        // field from year down to millisecond is then overwritten, so only the zone and era carry
        // over.
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, customYear)
        cal.set(Calendar.MONTH, (customMonth - 1).coerceIn(0, 11))
        // The day is only clamped to 1..31, not to the month's length, and a default lenient
        // Calendar rolls the excess forward: month 2, day 31 in 2026 becomes 3 March.
        cal.set(Calendar.DAY_OF_MONTH, customDay.coerceIn(1, 31))
        cal.set(Calendar.HOUR_OF_DAY, customHour.coerceIn(0, 23))
        cal.set(Calendar.MINUTE, customMinute.coerceIn(0, 59))
        cal.set(Calendar.SECOND, customSecond.coerceIn(0, 59))
        cal.set(Calendar.MILLISECOND, customMillisecond.coerceIn(0, 999))
        
        val baseMillis = cal.timeInMillis
        // With ticking on, the custom clock moves with elapsed time: base 11:30:00.000 plus an
        // offset of 90000 ms gives 11:31:30. With ticking off, the offset is ignored.
        return if (tickCustomTime) {
            Date(baseMillis + elapsedOffsetMs)
        } else {
            Date(baseMillis)
        }
    }

    fun formatTimestamp(date: Date): String {
        // The literal "None" or a blank pattern turns the date line off.
        if (dateFormat == "None" || dateFormat.isBlank()) return ""
        return try {
            // SimpleDateFormat throws IllegalArgumentException for a bad pattern such as an
            // unquoted undefined letter, and the catch then formats with the default pattern. A
            // new formatter is built on each call.
            SimpleDateFormat(dateFormat, Locale.getDefault()).format(date)
        } catch (e: Exception) {
            // Jika format user invalid, gunakan default
            SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(date)
        }
    }

    fun formatGpsCoordinates(lat: Double, lng: Double): String {
        return when (gpsFormat) {
            GpsFormatMode.NONE -> ""
            // Locale.US keeps the decimal separator a dot whatever the device locale is.
            GpsFormatMode.DECIMAL -> String.format(Locale.US, "%.6f, %.6f", lat, lng)
            GpsFormatMode.LAT_LON_PREFIX -> String.format(Locale.US, "Lat: %.6f  Lon: %.6f", lat, lng)
            GpsFormatMode.DMS -> {
                val latDms = toDms(lat, isLat = true)
                val lngDms = toDms(lng, isLat = false)
                "$latDms $lngDms"
            }
            GpsFormatMode.UTM -> {
                // Approximate UTM conversion
                toUtmApprox(lat, lng)
            }
        }
    }

    private fun toDms(coord: Double, isLat: Boolean): String {
        // A coordinate of exactly zero counts as north or east.
        val dir = if (isLat) {
            if (coord >= 0) "N" else "S"
        } else {
            if (coord >= 0) "E" else "W"
        }
        // Rounded to tenths of a second first, so 59.96" carries into the minute instead of
        // printing 60.0". Example: -6.198687 gives 223153 tenths, that is 6°, 11' and 55.3", so
        // the result is 6°11'55.3"S.
        val tenths = Math.round(abs(coord) * 36000.0)
        val deg = (tenths / 36000).toInt()
        val min = ((tenths % 36000) / 600).toInt()
        val sec = (tenths % 600) / 10.0
        // %02d pads minutes and %04.1f pads seconds to four characters, so 5.3 seconds prints as
        // 05.3.
        return String.format(Locale.US, "%d°%02d'%04.1f\"%s", deg, min, sec, dir)
    }

    private fun toUtmApprox(lat: Double, lng: Double): String {
        // The zone is 6° wide, counted from 180°W: lng 106.742111 gives floor(286.742111 / 6) + 1
        // = 48.
        val zone = floor((lng + 180.0) / 6.0).toInt() + 1
        val band = if (lat >= 0) "N" else "M"
        // Kordinat kasar konversi lapangan SVO timestamp
        val easting = (500000 + (lng - ((zone - 1) * 6 - 180 + 3)) * 111320 * cos(Math.toRadians(lat))).toInt()
        // The northing is 110574 metres per degree of latitude, and southern points get 10000000
        // added: -6.198687 gives about 9314586. toInt truncates toward zero, so the output is like
        // "48M 692798 9314586".
        val northing = if (lat >= 0) (110574 * lat).toInt() else (110574 * lat + 10000000).toInt()
        return "$zone$band $easting $northing"
    }

    fun formatCompassHeading(degree: Float): String {
        // The double modulo maps negative angles into 0..360: -30 becomes 330, which falls in the
        // final NW sector.
        val norm = ((degree % 360f) + 360f) % 360f
        // Each of the eight sectors is 45° wide and centred on its direction. North wraps across
        // 0°, so it needs the two-sided test.
        val dir = when {
            norm >= 337.5f || norm < 22.5f -> "N"
            norm < 67.5f -> "NE"
            norm < 112.5f -> "E"
            norm < 157.5f -> "SE"
            norm < 202.5f -> "S"
            norm < 247.5f -> "SW"
            norm < 292.5f -> "W"
            else -> "NW"
        }
        // toInt truncates, so 359.9 prints as "359° N".
        return "${norm.toInt()}° $dir"
    }

    fun formatAltSpeed(altMeters: Double, speedKmh: Double): String {
        val altStr: String
        val spdStr: String
        // Input is always metres and km/h; the imperial branch converts, so 18.5 m prints as "Alt:
        // 60.7ft".
        if (useMetricUnits) {
            altStr = String.format(Locale.US, "Alt: %.1fm", altMeters)
            spdStr = String.format(Locale.US, "Spd: %.1fkm/h", speedKmh)
        } else {
            // Imperial feet & miles/h
            altStr = String.format(Locale.US, "Alt: %.1fft", altMeters * 3.28084)
            val mph = speedKmh * 0.621371
            spdStr = String.format(Locale.US, "Spd: %.1fmi/h", mph)
        }
        // BOTH joins the two parts with two spaces; the other modes drop the unused string after
        // it has been formatted.
        return when (altSpeedMode) {
            AltSpeedMode.BOTH -> "$altStr  $spdStr"
            AltSpeedMode.ALT_ONLY -> altStr
            AltSpeedMode.SPEED_ONLY -> spdStr
        }
    }
}
