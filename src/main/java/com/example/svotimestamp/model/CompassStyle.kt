/*
 * Lists four compass display styles that combine a rotating needle or rotating letters with text.
 */
package com.example.svotimestamp.model

enum class CompassStyle(val label: String) {
    NEEDLE_AND_TEXT("Rotate needle and display text"),
    NEEDLE_ONLY("Rotate needle"),
    LETTERS_AND_TEXT("Rotate letters and display text"),
    TEXT_ONLY("Display text")
}
