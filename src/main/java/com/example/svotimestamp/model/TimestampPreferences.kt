/*
 * Stores the app's stamp and camera settings, store presets and watermark templates in one private
 * SharedPreferences file, and rebuilds typed objects from it on load. loadConfig and saveConfig
 * must agree key by key and type by type. Enums are stored by name, short lists as delimited
 * strings, and the preset, template and saved-text lists as JSON array strings. The preset and
 * template loaders read through the internal parsers. When a key is missing, or a list value
 * cannot be parsed, the loaders fall back to built-in defaults instead of passing the error to the
 * caller.
 */
package com.example.svotimestamp.model

import android.content.Context
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TimestampPreferences {
    /**
     * Every method opens this same file, so config keys and the two JSON list keys share one
     * namespace and must stay distinct.
     */
    private const val PREF_NAME = "svo_timestamp_prefs"

    /**
     * Each field is read with a default, so a fresh install or a newly added field gets a usable
     * value without any migration.
     */
    fun loadConfig(context: Context): TimestampConfig {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Taken once, so all the custom date and time defaults come from one snapshot of the
        // device clock instead of drifting between calls.
        val calDeviceTime = Calendar.getInstance()
        val savedCustomTextsStr = prefs.getString("savedCustomTexts", null)
        // A missing key yields the built-in list. A stored value that is not a JSON array of
        // strings is caught and replaced by a built-in list, so one corrupt entry never stops the
        // whole config from loading.
        val parsedSavedTexts = if (savedCustomTextsStr != null) {
            try {
                val arr = JSONArray(savedCustomTextsStr)
                val list = mutableListOf<String>()
                for (i in 0 until arr.length()) list.add(arr.getString(i))
                list
            } catch (e: Exception) {
                // Any parse failure lands here, including an element that cannot be read as a
                // string, so the whole stored list is discarded rather than kept in part.
                listOf("SVO Timestamp Verified", "Kunjungan Operasional Cabang")
            }
        } else listOf("SVO Timestamp Verified", "Kunjungan Operasional Cabang", "Audit Lapangan SVOLabs")

        // Enum fields use find on the stored name with "" as the read default, so a missing key or
        // a renamed constant matches nothing and falls to the elvis default. For example, a stored
        // "CENTER" that is no longer a StampPosition gives BOTTOM_RIGHT. customMonth adds 1
        // because Calendar.MONTH is zero-based, so March gives 2 + 1 = 3. The colour literals go
        // past Int range as Long and are narrowed with toInt, so 0xFFFFFFFF becomes -1.
        // customAddress, customLat and customLng index defaultStorePresets[0], so that list must
        // not be empty. exifTags splits on '#' and textOrder on ',', with blanks dropped, so
        // "A##B" gives [A, B] and an empty string gives an empty list.
        return TimestampConfig(
            dateFormat = prefs.getString("dateFormat", "dd MMM yyyy HH:mm:ss") ?: "dd MMM yyyy HH:mm:ss",
            timeSourceMode = TimeSourceMode.entries.find { it.name == prefs.getString("timeSourceMode", "") } ?: TimeSourceMode.REALTIME,
            customYear = prefs.getInt("customYear", calDeviceTime.get(Calendar.YEAR)),
            customMonth = prefs.getInt("customMonth", calDeviceTime.get(Calendar.MONTH) + 1),
            customDay = prefs.getInt("customDay", calDeviceTime.get(Calendar.DAY_OF_MONTH)),
            customHour = prefs.getInt("customHour", calDeviceTime.get(Calendar.HOUR_OF_DAY)),
            customMinute = prefs.getInt("customMinute", calDeviceTime.get(Calendar.MINUTE)),
            customSecond = prefs.getInt("customSecond", calDeviceTime.get(Calendar.SECOND)),
            customMillisecond = prefs.getInt("customMillisecond", 0),
            tickCustomTime = prefs.getBoolean("tickCustomTime", true),
            position = StampPosition.entries.find { it.name == prefs.getString("position", "") } ?: StampPosition.BOTTOM_RIGHT,
            fontSize = StampFontSize.entries.find { it.name == prefs.getString("fontSize", "") } ?: StampFontSize.NORMAL,
            fontFamily = StampFontFamily.entries.find { it.name == prefs.getString("fontFamily", "") } ?: StampFontFamily.DEFAULT,
            textColor = prefs.getInt("textColor", 0xFFFFFFFF.toInt()),
            textAlpha = prefs.getInt("textAlpha", 255),
            backgroundColor = prefs.getInt("backgroundColor", 0xFF000000.toInt()),
            backgroundAlpha = prefs.getInt("backgroundAlpha", 0),
            marginMode = MarginMode.entries.find { it.name == prefs.getString("marginMode", "") } ?: MarginMode.ONE_LINE,
            cameraFilter = CameraFilterMode.entries.find { it.name == prefs.getString("cameraFilter", "") } ?: CameraFilterMode.NORMAL,
            addressMode = AddressDisplayMode.entries.find { it.name == prefs.getString("addressMode", "") } ?: AddressDisplayMode.FULL_ADDRESS,
            gpsFormat = GpsFormatMode.entries.find { it.name == prefs.getString("gpsFormat", "") } ?: GpsFormatMode.DMS,
            useCustomLocation = prefs.getBoolean("useCustomLocation", false),
            selectedPresetCode = prefs.getString("selectedPresetCode", "") ?: "",
            customStoreName = prefs.getString("customStoreName", "") ?: "",
            customAddress = prefs.getString("customAddress", defaultStorePresets[0].address) ?: defaultStorePresets[0].address,
            customLat = prefs.getFloat("customLat", defaultStorePresets[0].lat.toFloat()).toDouble(),
            customLng = prefs.getFloat("customLng", defaultStorePresets[0].lng.toFloat()).toDouble(),
            locationRefreshSeconds = prefs.getInt("locationRefreshSeconds", 5),
            customText = prefs.getString("customText", "") ?: "",
            savedCustomTexts = parsedSavedTexts,
            exifTags = (prefs.getString("exifTags", "SVOTimestamp#SVOLabs#Verified") ?: "SVOTimestamp#SVOLabs#Verified").split("#").filter { it.isNotBlank() },
            textOrder = (prefs.getString("textOrder", "TIME,ADDRESS,GPS,CUSTOM_TEXT,ALT_SPEED,COMPASS,INDEX") ?: "TIME,ADDRESS,GPS,CUSTOM_TEXT,ALT_SPEED,COMPASS,INDEX").split(",").filter { it.isNotBlank() },
            showMap = prefs.getBoolean("showMap", false),
            mapPosition = StampPosition.entries.find { it.name == prefs.getString("mapPosition", "") } ?: StampPosition.TOP_LEFT,
            mapTypeSatellite = prefs.getBoolean("mapTypeSatellite", false),
            mapAlpha = prefs.getInt("mapAlpha", 210),
            mapSizePx = prefs.getInt("mapSizePx", 220),
            mapZoom = prefs.getInt("mapZoom", 16),
            showCompass = prefs.getBoolean("showCompass", false),
            compassPosition = StampPosition.entries.find { it.name == prefs.getString("compassPosition", "") } ?: StampPosition.TOP_LEFT,
            compassStyle = CompassStyle.entries.find { it.name == prefs.getString("compassStyle", "") } ?: CompassStyle.NEEDLE_AND_TEXT,
            customCompassDegree = prefs.getFloat("customCompassDegree", 0f),
            useCustomCompass = prefs.getBoolean("useCustomCompass", false),
            showAltSpeed = prefs.getBoolean("showAltSpeed", false),
            altSpeedMode = AltSpeedMode.entries.find { it.name == prefs.getString("altSpeedMode", "") } ?: AltSpeedMode.BOTH,
            useMetricUnits = prefs.getBoolean("useMetricUnits", true),
            customAltitudeMeters = prefs.getFloat("customAltitudeMeters", 18.5f).toDouble(),
            customSpeedKmh = prefs.getFloat("customSpeedKmh", 0f).toDouble(),
            showIndexNumber = prefs.getBoolean("showIndexNumber", false),
            currentIndexNumber = prefs.getInt("currentIndexNumber", 1),
            showLogo = prefs.getBoolean("showLogo", false),
            customLogoUri = prefs.getString("customLogoUri", "") ?: "",
            logoPlacementMode = LogoPlacementMode.entries.find { it.name == prefs.getString("logoPlacementMode", "") } ?: LogoPlacementMode.INLINE_WITH_TEXT,
            logoPosition = StampPosition.entries.find { it.name == prefs.getString("logoPosition", "") } ?: StampPosition.BOTTOM_LEFT,
            logoSizePercent = prefs.getInt("logoSizePercent", 14),
            logoAlpha = prefs.getInt("logoAlpha", 245),
            cameraResolutionPref = prefs.getString("cameraResolutionPref", "NATIVE_4_3") ?: "NATIVE_4_3",
            frontCameraMirror = prefs.getBoolean("frontCameraMirror", true),
            keepOriginalImage = prefs.getBoolean("keepOriginalImage", false),
            touchToCapture = prefs.getBoolean("touchToCapture", false),
            shutterSound = prefs.getBoolean("shutterSound", true),
            showGridLines = prefs.getBoolean("showGridLines", false),
            alwaysShowZoomSlider = prefs.getBoolean("alwaysShowZoomSlider", true),
            timerSeconds = prefs.getInt("timerSeconds", 0),
            videoHighQuality = prefs.getBoolean("videoHighQuality", true),
            fileNamePrefix = prefs.getString("fileNamePrefix", "SVO_TS_") ?: "SVO_TS_",
            recordAudioWithVideo = prefs.getBoolean("recordAudioWithVideo", true)
        )
    }

    /**
     * Writes every field that loadConfig reads, with the same key and the same put type.
     * SharedPreferences throws ClassCastException when a key is read with a different getter than
     * it was written with.
     */
    fun saveConfig(context: Context, cfg: TimestampConfig) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Saved texts go out as a JSON array, so they may contain any character. exifTags and
        // textOrder below are joined with '#' and ','. A tag holding '#' or an entry holding ','
        // comes back from loadConfig split into several items.
        val arr = JSONArray()
        cfg.savedCustomTexts.forEach { arr.put(it) }
        // All puts share one editor, so apply commits them as a single batch. The in-memory values
        // change at once, and the disk write happens in the background.
        prefs.edit()
            .putString("dateFormat", cfg.dateFormat)
            .putString("timeSourceMode", cfg.timeSourceMode.name)
            .putInt("customYear", cfg.customYear)
            .putInt("customMonth", cfg.customMonth)
            .putInt("customDay", cfg.customDay)
            .putInt("customHour", cfg.customHour)
            .putInt("customMinute", cfg.customMinute)
            .putInt("customSecond", cfg.customSecond)
            .putInt("customMillisecond", cfg.customMillisecond)
            .putBoolean("tickCustomTime", cfg.tickCustomTime)
            .putString("position", cfg.position.name)
            .putString("fontSize", cfg.fontSize.name)
            .putString("fontFamily", cfg.fontFamily.name)
            .putInt("textColor", cfg.textColor)
            .putInt("textAlpha", cfg.textAlpha)
            .putInt("backgroundColor", cfg.backgroundColor)
            .putInt("backgroundAlpha", cfg.backgroundAlpha)
            .putString("marginMode", cfg.marginMode.name)
            .putString("cameraFilter", cfg.cameraFilter.name)
            .putString("addressMode", cfg.addressMode.name)
            .putString("gpsFormat", cfg.gpsFormat.name)
            .putBoolean("useCustomLocation", cfg.useCustomLocation)
            .putString("selectedPresetCode", cfg.selectedPresetCode)
            .putString("customStoreName", cfg.customStoreName)
            .putString("customAddress", cfg.customAddress)
            .putFloat("customLat", cfg.customLat.toFloat())
            .putFloat("customLng", cfg.customLng.toFloat())
            .putInt("locationRefreshSeconds", cfg.locationRefreshSeconds)
            .putString("customText", cfg.customText)
            .putString("savedCustomTexts", arr.toString())
            .putString("exifTags", cfg.exifTags.joinToString("#"))
            .putString("textOrder", cfg.textOrder.joinToString(","))
            .putBoolean("showMap", cfg.showMap)
            .putString("mapPosition", cfg.mapPosition.name)
            .putBoolean("mapTypeSatellite", cfg.mapTypeSatellite)
            .putInt("mapAlpha", cfg.mapAlpha)
            .putInt("mapSizePx", cfg.mapSizePx)
            .putInt("mapZoom", cfg.mapZoom)
            .putBoolean("showCompass", cfg.showCompass)
            .putString("compassPosition", cfg.compassPosition.name)
            .putString("compassStyle", cfg.compassStyle.name)
            .putFloat("customCompassDegree", cfg.customCompassDegree)
            .putBoolean("useCustomCompass", cfg.useCustomCompass)
            .putBoolean("showAltSpeed", cfg.showAltSpeed)
            .putString("altSpeedMode", cfg.altSpeedMode.name)
            .putBoolean("useMetricUnits", cfg.useMetricUnits)
            .putFloat("customAltitudeMeters", cfg.customAltitudeMeters.toFloat())
            .putFloat("customSpeedKmh", cfg.customSpeedKmh.toFloat())
            .putBoolean("showIndexNumber", cfg.showIndexNumber)
            .putInt("currentIndexNumber", cfg.currentIndexNumber)
            .putBoolean("showLogo", cfg.showLogo)
            .putString("customLogoUri", cfg.customLogoUri)
            .putString("logoPlacementMode", cfg.logoPlacementMode.name)
            .putString("logoPosition", cfg.logoPosition.name)
            .putInt("logoSizePercent", cfg.logoSizePercent)
            .putInt("logoAlpha", cfg.logoAlpha)
            .putString("cameraResolutionPref", cfg.cameraResolutionPref)
            .putBoolean("frontCameraMirror", cfg.frontCameraMirror)
            .putBoolean("keepOriginalImage", cfg.keepOriginalImage)
            .putBoolean("touchToCapture", cfg.touchToCapture)
            .putBoolean("shutterSound", cfg.shutterSound)
            .putBoolean("showGridLines", cfg.showGridLines)
            .putBoolean("alwaysShowZoomSlider", cfg.alwaysShowZoomSlider)
            .putInt("timerSeconds", cfg.timerSeconds)
            .putBoolean("videoHighQuality", cfg.videoHighQuality)
            .putString("fileNamePrefix", cfg.fileNamePrefix)
            .putBoolean("recordAudioWithVideo", cfg.recordAudioWithVideo)
            .apply()
    }

    /**
     * Returns defaultStorePresets in three cases: no stored value, a value that fails to parse, or
     * an empty stored array.
     */
    fun loadStorePresets(context: Context): List<StorePreset> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // getString returns null only when the key was never written, which sends a fresh install
        // straight to the defaults.
        val jsonStr = prefs.getString("storePresetsJson", null) ?: return defaultStorePresets
        return try {
            val list = storePresetsFromJson(JSONArray(jsonStr))
            // Saving an empty list therefore reads back as the default presets, not as an empty
            // list.
            if (list.isEmpty()) defaultStorePresets else list
        } catch (e: Exception) {
            defaultStorePresets
        }
    }

    /**
     * Writes the same field names that storePresetsFromJson reads, and replaces the whole stored
     * list each time.
     */
    fun saveStorePresets(context: Context, presets: List<StorePreset>) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val arr = JSONArray()
        presets.forEach { preset ->
            val obj = JSONObject()
            obj.put("code", preset.code)
            obj.put("name", preset.name)
            obj.put("area", preset.area)
            obj.put("province", preset.province)
            obj.put("city", preset.city)
            obj.put("district", preset.district)
            obj.put("village", preset.village)
            obj.put("address", preset.address)
            // JSONObject.put with a double throws JSONException for NaN or infinite values, so a
            // preset with such coordinates stops the save before anything is written.
            obj.put("lat", preset.lat)
            obj.put("lng", preset.lng)
            arr.put(obj)
        }
        // The JSON array is kept as one string under its own key, next to the config keys in the
        // same file.
        prefs.edit().putString("storePresetsJson", arr.toString()).apply()
    }

    /**
     * Follows the same fallback rules as loadStorePresets: a missing key, a parse failure or an
     * empty array all give defaultWatermarkTemplates.
     */
    fun loadWatermarkTemplates(context: Context): List<WatermarkTemplate> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString("watermarkTemplatesJson", null) ?: return defaultWatermarkTemplates
        return try {
            val list = watermarkTemplatesFromJson(JSONArray(jsonStr))
            if (list.isEmpty()) defaultWatermarkTemplates else list
        } catch (e: Exception) {
            defaultWatermarkTemplates
        }
    }

    /**
     * The annotation declares the checked exception for Java callers. A JSONException from put
     * escapes before apply, so the stored templates stay unchanged.
     */
    @Throws(JSONException::class)
    fun saveWatermarkTemplates(context: Context, templates: List<WatermarkTemplate>) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val arr = JSONArray()
        templates.forEach { t ->
            val obj = JSONObject()
            // The snake_case keys must match watermarkTemplatesFromJson exactly. A renamed key
            // reads back as that parser's default.
            obj.put("template_code", t.templateCode)
            obj.put("template_name", t.templateName)
            obj.put("date_format", t.dateFormat)
            obj.put("position", t.position)
            obj.put("font_family", t.fontFamily)
            obj.put("font_size", t.fontSize)
            obj.put("text_color", t.textColorHex)
            obj.put("bg_alpha", t.bgAlpha)
            obj.put("gps_format", t.gpsFormat)
            obj.put("address_mode", t.addressMode)
            obj.put("custom_text", t.customText)
            obj.put("show_map", t.showMap)
            obj.put("show_compass", t.showCompass)
            obj.put("show_alt_speed", t.showAltSpeed)
            obj.put("show_logo", t.showLogo)
            obj.put("is_default", t.isDefault)
            arr.put(obj)
        }
        prefs.edit().putString("watermarkTemplatesJson", arr.toString()).apply()
    }

    /**
     * Reads presets as saveStorePresets writes them; the backend sends the same fields. An element
     * that is not an object throws.
     */
    internal fun storePresetsFromJson(arr: JSONArray): List<StorePreset> {
        val list = mutableListOf<StorePreset>()
        for (i in 0 until arr.length()) {
            // getJSONObject throws on a non-object element. Through loadStorePresets this discards
            // the whole array in favour of the defaults.
            val obj = arr.getJSONObject(i)
            // optString gives an empty string for a missing key. optDouble gives 0.0 for a missing
            // or non-numeric value, so such a preset ends up at coordinates 0.0, 0.0.
            list.add(StorePreset(
                code = obj.optString("code"),
                name = obj.optString("name"),
                area = obj.optString("area"),
                province = obj.optString("province"),
                city = obj.optString("city"),
                district = obj.optString("district"),
                village = obj.optString("village"),
                address = obj.optString("address"),
                lat = obj.optDouble("lat", 0.0),
                lng = obj.optDouble("lng", 0.0)
            ))
        }
        // Keeps the array's order and duplicates. No preset codes are checked for uniqueness here.
        return list
    }

    /**
     * Reads templates as saveWatermarkTemplates writes them; the backend sends the same fields. An
     * element that is not an object throws.
     */
    internal fun watermarkTemplatesFromJson(arr: JSONArray): List<WatermarkTemplate> {
        val list = mutableListOf<WatermarkTemplate>()
        for (i in 0 until arr.length()) {
            // A non-object element throws here too, and loadWatermarkTemplates turns that into its
            // default list.
            val obj = arr.getJSONObject(i)
            // Missing keys take these literal defaults. showMap and showLogo default to true here,
            // while loadConfig defaults its own showMap and showLogo to false. text_color stays a
            // hex string, unlike the int colour held in the config.
            list.add(WatermarkTemplate(
                templateCode = obj.optString("template_code"),
                templateName = obj.optString("template_name"),
                dateFormat = obj.optString("date_format", "dd MMM yyyy HH:mm:ss"),
                position = obj.optString("position", "BOTTOM_RIGHT"),
                fontFamily = obj.optString("font_family", "DEFAULT"),
                fontSize = obj.optString("font_size", "NORMAL"),
                textColorHex = obj.optString("text_color", "#FFFFFF"),
                bgAlpha = obj.optInt("bg_alpha", 0),
                gpsFormat = obj.optString("gps_format", "DMS"),
                addressMode = obj.optString("address_mode", "FULL_ADDRESS"),
                customText = obj.optString("custom_text", ""),
                showMap = obj.optBoolean("show_map", true),
                showCompass = obj.optBoolean("show_compass", false),
                showAltSpeed = obj.optBoolean("show_alt_speed", false),
                showLogo = obj.optBoolean("show_logo", true),
                isDefault = obj.optBoolean("is_default", false)
            ))
        }
        // Returns a possibly empty list. Only the loader swaps an empty result for the defaults;
        // other callers of this parser get the empty list as is.
        return list
    }
}
