/*
 * Lists stamp font sizes, each with a scaleFactor rising from 0.65 at TINY to 1.85 at HUGER.
 */
package com.example.svotimestamp.model

enum class StampFontSize(val label: String, val scaleFactor: Float) {
    TINY("Tiny", 0.65f),
    SMALL("Small", 0.80f),
    MEDIUM("Medium", 0.95f),
    NORMAL("Normal", 1.10f),
    BIG("Big", 1.30f),
    HUGE("Huge", 1.55f),
    HUGER("Huger", 1.85f)
}
