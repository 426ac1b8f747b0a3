/*
 * Checks TimestampPreferences on Robolectric's SharedPreferences. A saved config, store presets
 * and watermark templates must read back equal to what was written. Absent, unparsable or empty
 * stored values must fall back to the built-in defaults. The tests also check how
 * applyWatermarkTemplate maps a template's loosely typed fields onto a TimestampConfig. The prefs
 * handle writes broken values straight into the file and keys that the loader reads.
 */
package com.example.svotimestamp.model

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TimestampPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("svo_timestamp_prefs", Context.MODE_PRIVATE)

    @Test
    fun configPresetsAndTemplatesRoundTrip() {
        // Covers enums, an ARGB colour, doubles, and list text holding a comma and #, so equality
        // after loadConfig shows that each kind of value survives being stored.
        val config = TimestampConfig(
            dateFormat = "yyyy-MM-dd", timeSourceMode = TimeSourceMode.CUSTOM_MANUAL, customYear = 2024,
            position = StampPosition.TOP_CENTER, fontFamily = StampFontFamily.SERIF, textColor = 0xFF00E5FF.toInt(),
            customLat = -6.5, customLng = 106.75, savedCustomTexts = listOf("a, b #1"), exifTags = listOf("X", "Y"),
            textOrder = listOf("GPS", "TIME"), showMap = true, compassStyle = CompassStyle.TEXT_ONLY,
            logoPlacementMode = LogoPlacementMode.BOTH, timerSeconds = 5, fileNamePrefix = "T_"
        )
        TimestampPreferences.saveConfig(context, config)
        assertEquals(config, TimestampPreferences.loadConfig(context))

        val presets = listOf(StorePreset("C1", "One", "A", "P", "K", "D", "V", "Jl. 1", -6.25, 106.5))
        TimestampPreferences.saveStorePresets(context, presets)
        assertEquals(presets, TimestampPreferences.loadStorePresets(context))

        val templates = listOf(WatermarkTemplate("T1", "Satu", position = "TOP_LEFT", bgAlpha = 40, showMap = false))
        TimestampPreferences.saveWatermarkTemplates(context, templates)
        assertEquals(templates, TimestampPreferences.loadWatermarkTemplates(context))
    }

    @Test
    fun fallsBackToDefaultsWhenAbsentUnreadableOrEmpty() {
        // Absent keys.
        assertEquals(defaultStorePresets, TimestampPreferences.loadStorePresets(context))
        assertEquals(defaultWatermarkTemplates, TimestampPreferences.loadWatermarkTemplates(context))
        val fresh = TimestampPreferences.loadConfig(context)
        // A fresh load gives three saved custom texts, the first default preset's address as the
        // custom address, and BOTTOM_RIGHT.
        assertEquals(3, fresh.savedCustomTexts.size)
        assertEquals(defaultStorePresets[0].address, fresh.customAddress)
        assertEquals(StampPosition.BOTTOM_RIGHT, fresh.position)

        // Unreadable JSON, and an enum name that no longer exists.
        prefs.edit().putString("storePresetsJson", "{oops").putString("watermarkTemplatesJson", "[1]")
            .putString("savedCustomTexts", "not json").putString("position", "MIDDLE").commit()
        assertEquals(defaultStorePresets, TimestampPreferences.loadStorePresets(context))
        assertEquals(defaultWatermarkTemplates, TimestampPreferences.loadWatermarkTemplates(context))
        val broken = TimestampPreferences.loadConfig(context)
        // Unparsable savedCustomTexts falls back to these two entries, not the three of a fresh
        // load, and the unknown name MIDDLE falls back to BOTTOM_RIGHT.
        assertEquals(listOf("SVO Timestamp Verified", "Kunjungan Operasional Cabang"), broken.savedCustomTexts)
        assertEquals(StampPosition.BOTTOM_RIGHT, broken.position)

        // Saved empty lists.
        TimestampPreferences.saveStorePresets(context, emptyList())
        TimestampPreferences.saveWatermarkTemplates(context, emptyList())
        // A saved empty list is treated like an absent one and gives the defaults.
        assertEquals(defaultStorePresets, TimestampPreferences.loadStorePresets(context))
        assertEquals(defaultWatermarkTemplates, TimestampPreferences.loadWatermarkTemplates(context))
    }

    @Test
    fun watermarkTemplateMapsOntoConfigAndKeepsValuesItCannotRead() {
        // The built-in SVO-DIGITAL template sets the format, font, size, colour, alpha, GPS mode
        // and text, and turns all four panels on.
        val digital = defaultWatermarkTemplates.first { it.templateCode == "SVO-DIGITAL" }
        val applied = TimestampConfig(customText = "old").applyWatermarkTemplate(digital)
        assertEquals("yyyy-MM-dd HH:mm:ss.SSS", applied.dateFormat)
        assertEquals(StampFontFamily.DIGITAL_LED, applied.fontFamily)
        assertEquals(StampFontSize.BIG, applied.fontSize)
        assertEquals(0xFFFFEB3B.toInt(), applied.textColor)
        assertEquals(110, applied.backgroundAlpha)
        assertEquals(GpsFormatMode.DECIMAL, applied.gpsFormat)
        assertEquals("Audit Lapangan DemoLabs", applied.customText)
        assertEquals(listOf(true, true, true, true), listOf(applied.showMap, applied.showCompass, applied.showAltSpeed, applied.showLogo))

        val base = TimestampConfig(position = StampPosition.TOP_LEFT, dateFormat = "HH:mm", addressMode = AddressDisplayMode.NONE)
        // A blank date format, the unknown mode NOPE and lower-case bottom_right are not applied,
        // so the base keeps TOP_LEFT, HH:mm and NONE.
        val odd = base.applyWatermarkTemplate(
            WatermarkTemplate("X", "X", dateFormat = " ", position = "bottom_right", addressMode = "NOPE", textColorHex = "FFFFFF", bgAlpha = 255)
        )
        assertEquals(StampPosition.TOP_LEFT, odd.position)
        assertEquals("HH:mm", odd.dateFormat)
        assertEquals(AddressDisplayMode.NONE, odd.addressMode)
        // A six-digit hex colour reads as opaque white, and bgAlpha 255 is capped at 230.
        assertEquals(0xFFFFFFFF.toInt(), odd.textColor)
        assertEquals(230, odd.backgroundAlpha)
    }
}
