/*
 * Lists the font families a stamp can use, each paired with a label string.
 */
package com.example.svotimestamp.model

enum class StampFontFamily(val label: String) {
    DEFAULT("Default font"),
    DIGITAL_LED("Digital LED (Transist)"),
    SANS_BOLD("Sans Serif Bold"),
    MONOSPACE("Monospace"),
    SERIF("Serif"),
    CONDENSED("Condensed")
}
