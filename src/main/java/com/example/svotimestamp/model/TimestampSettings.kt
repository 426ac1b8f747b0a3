/*
 * Holds built-in data for stamp settings (store presets, text color choices, date-time patterns
 * and watermark templates) and an extension that folds a WatermarkTemplate into a TimestampConfig.
 * Templates keep their enum choices as plain strings. applyWatermarkTemplate turns each string
 * back into its enum by exact name, and when no entry matches it keeps the config's current value,
 * so an unknown name leaves that setting as it was. The lists are read-only top-level values
 * shared by every reader.
 */
package com.example.svotimestamp.model

import android.graphics.Color

/**
 * Four built-in stores, each with a code, a region breakdown from area down to village, a street
 * address and coordinates in decimal degrees; the negative latitudes place them south of the
 * equator.
 */
val defaultStorePresets = listOf(
    StorePreset(
        code = "GD02-240001",
        name = "ACME STORE ONE",
        area = "DKI Jakarta",
        province = "DKI Jakarta",
        city = "Jakarta Barat",
        district = "Kembangan",
        village = "Meruya Utara",
        address = "Jl. Contoh No.1, Kota Contoh",
        lat = -6.1986870765686035,
        lng = 106.74211120605469
    ),
    StorePreset(
        code = "GD02-250001",
        name = "ACME STORE TWO",
        area = "DKI Jakarta",
        province = "DKI Jakarta",
        city = "Jakarta Timur",
        district = "Jatinegara",
        village = "Bali Mester",
        address = "Jl. Contoh No.2, Kota Contoh",
        lat = -6.22368049621582,
        lng = 106.84500122070312
    ),
    StorePreset(
        code = "GD02-250032",
        name = "ACME STORE THREE",
        area = "Banten",
        province = "Banten",
        city = "Kota Tangerang",
        district = "Larangan",
        village = "Larangan Utara",
        address = "Jl. Contoh No.3, Kota Contoh",
        lat = -6.231620788574219,
        lng = 106.72607421875
    ),
    StorePreset(
        code = "GD02-250035",
        name = "ACME STORE FOUR",
        area = "DKI Jakarta",
        province = "DKI Jakarta",
        city = "Jakarta Timur",
        district = "Duren Sawit",
        village = "Klender",
        address = "Jl. Contoh No.4, Kota Contoh",
        lat = -6.21396541595459,
        lng = 106.90464782714844
    )
)

// Flat color options for stamp text coloring
val STAMP_COLOR_OPTIONS = listOf(
    ColorOption("White", Color.WHITE),
    ColorOption("Yellow", Color.parseColor("#FFFFEB3B")),
    ColorOption("Orange", Color.parseColor("#FFFF9800")),
    ColorOption("Red", Color.parseColor("#FFFF3B30")),
    ColorOption("Cyan", Color.parseColor("#FF00E5FF")),
    ColorOption("Sky Blue", Color.parseColor("#FF33B5E5")),
    ColorOption("Green", Color.parseColor("#FF4CD964")),
    ColorOption("Lime", Color.parseColor("#FFAEEA00")),
    ColorOption("Magenta", Color.parseColor("#FFFF4081")),
    ColorOption("Gold", Color.parseColor("#FFFFD700")),
    ColorOption("Black", Color.BLACK)
)

/**
 * Date-time patterns in Java date-formatting letter syntax; for example "dd MMM yyyy HH:mm:ss"
 * gives day, short month name, four-digit year and 24-hour time. The first entry equals the
 * WatermarkTemplate default dateFormat.
 */
val TIMESTAMP_DATE_FORMATS = listOf(
    "dd MMM yyyy HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss",
    "dd/MM/yyyy HH:mm:ss",
    "EEE, dd MMM yyyy HH:mm:ss",
    "EEEE, dd MMMM yyyy HH:mm:ss",
    "yyyy/MM/dd HH:mm:ss",
    "dd-MMM-yyyy HH:mm:ss",
    "dd.MM.yyyy HH:mm:ss",
    "MM/dd/yyyy HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss.SSS",
    "yyyy-MM-dd HH:mm:ss.SS",
    "EEE, MMM dd yyyy, HH:mm:ss.S",
    "E, MMMM dd yyyy, HH:mm:ss.SS",
    "MMM dd yyyy, HH:mm:ss.SSS",
    "dd MMM yyyy  hh:mm:ss a",
    "EEEE, MMMM dd, yyyy hh:mmaa",
    "EEE, dd MMM yyyy HH:mm:ss z",
    "EEE, dd MMM yyyy HH:mm:ss 'GMT'",
    "yyyy-MM-dd HH:mm",
    "dd/MM/yyyy HH:mm",
    "yyyy/MM/dd HH:mm",
    "dd-MMM-yyyy HH:mm",
    "yyyy-MM-dd",
    "dd/MM/yyyy",
    "dd MMM yyyy",
    "EEEE, dd MMMM yyyy",
    "MMM dd, yyyy",
    "HH:mm:ss",
    "HH:mm:ss.SSS",
    "hh:mm:ss a",
    "None"
)

/**
 * Three templates whose position, font, GPS and address strings are looked up by enum name in
 * applyWatermarkTemplate; only SVO-STD has isDefault set. SVO-CLEAN carries an empty customText,
 * which applyWatermarkTemplate copies as is, so applying it clears any custom text.
 */
val defaultWatermarkTemplates = listOf(
    WatermarkTemplate(
        templateCode = "SVO-STD",
        templateName = "Standar Operasional SVO",
        dateFormat = "dd MMM yyyy HH:mm:ss",
        position = "BOTTOM_RIGHT",
        fontFamily = "DEFAULT",
        fontSize = "NORMAL",
        textColorHex = "#FFFFFF",
        bgAlpha = 0,
        gpsFormat = "DMS",
        addressMode = "PRESET_STORE_FULL",
        customText = "SVO Timestamp Verified",
        showMap = true,
        showCompass = false,
        showAltSpeed = false,
        showLogo = true,
        isDefault = true
    ),
    WatermarkTemplate(
        templateCode = "SVO-DIGITAL",
        templateName = "Audit Lapangan Digital LED",
        dateFormat = "yyyy-MM-dd HH:mm:ss.SSS",
        position = "BOTTOM_RIGHT",
        fontFamily = "DIGITAL_LED",
        fontSize = "BIG",
        textColorHex = "#FFEB3B",
        bgAlpha = 110,
        gpsFormat = "DECIMAL",
        addressMode = "FULL_ADDRESS",
        customText = "Audit Lapangan DemoLabs",
        showMap = true,
        showCompass = true,
        showAltSpeed = true,
        showLogo = true,
        isDefault = false
    ),
    WatermarkTemplate(
        templateCode = "SVO-CLEAN",
        templateName = "Minimalis Tanpa Peta",
        dateFormat = "EEE, dd MMM yyyy HH:mm:ss",
        position = "BOTTOM_LEFT",
        fontFamily = "SANS_BOLD",
        fontSize = "NORMAL",
        textColorHex = "#FFFFFF",
        bgAlpha = 0,
        gpsFormat = "DMS",
        addressMode = "FULL_ADDRESS",
        customText = "",
        showMap = false,
        showCompass = false,
        showAltSpeed = false,
        showLogo = false,
        isDefault = false
    )
)

/**
 * Returns a copy of this config with the template's look applied. Fields the template does not
 * hold stay unchanged. A blank dateFormat also keeps the current format, and an enum name that
 * matches no entry keeps the current setting.
 */
fun TimestampConfig.applyWatermarkTemplate(t: WatermarkTemplate): TimestampConfig {
    // Text color, unlike the other fields, falls back to white rather than to the current color: a
    // malformed hex such as "#FFF" makes Color.parseColor throw IllegalArgumentException, and the
    // catch yields Color.WHITE.
    val parsedColor = try {
        Color.parseColor(t.textColorHex)
    } catch (e: Exception) {
        Color.WHITE
    }
    // Enum names must match exactly, so "bottom_right" finds no StampPosition and the current
    // position stays. Background alpha is clamped to 0..230; for example 110 passes through and
    // 255 becomes 230. customText and the four show flags are taken from the template
    // unconditionally, even when empty or false.
    return copy(
        dateFormat = t.dateFormat.ifBlank { this.dateFormat },
        position = StampPosition.entries.firstOrNull { it.name == t.position } ?: this.position,
        fontFamily = StampFontFamily.entries.firstOrNull { it.name == t.fontFamily } ?: this.fontFamily,
        fontSize = StampFontSize.entries.firstOrNull { it.name == t.fontSize } ?: this.fontSize,
        textColor = parsedColor,
        backgroundAlpha = t.bgAlpha.coerceIn(0, 230),
        gpsFormat = GpsFormatMode.entries.firstOrNull { it.name == t.gpsFormat } ?: this.gpsFormat,
        addressMode = AddressDisplayMode.entries.firstOrNull { it.name == t.addressMode } ?: this.addressMode,
        customText = t.customText,
        showMap = t.showMap,
        showCompass = t.showCompass,
        showAltSpeed = t.showAltSpeed,
        showLogo = t.showLogo
    )
}
