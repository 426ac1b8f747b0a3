/*
 * Describes a stamp style with plain values and names each enum choice by string;
 * applyWatermarkTemplate later resolves those names and keeps a config's setting when one does not
 * match.
 */
package com.example.svotimestamp.model

/**
 * Defaults match the SVO-STD template except addressMode, customText and isDefault.
 */
data class WatermarkTemplate(
    val templateCode: String,
    val templateName: String,
    val dateFormat: String = "dd MMM yyyy HH:mm:ss",
    val position: String = "BOTTOM_RIGHT",     // StampPosition name
    val fontFamily: String = "DEFAULT",        // StampFontFamily name
    val fontSize: String = "NORMAL",           // StampFontSize name
    val textColorHex: String = "#FFFFFF",      // hex color string
    val bgAlpha: Int = 0,                     // background alpha overlay
    val gpsFormat: String = "DMS",            // GpsFormatMode name
    val addressMode: String = "FULL_ADDRESS",  // AddressDisplayMode name
    val customText: String = "",
    val showMap: Boolean = true,
    val showCompass: Boolean = false,
    val showAltSpeed: Boolean = false,
    val showLogo: Boolean = true,
    val isDefault: Boolean = false
)
