/*
 * Lists which of altitude and speed are shown, each with a label.
 */
package com.example.svotimestamp.model

enum class AltSpeedMode(val label: String) {
    BOTH("Show altitude and speed"),
    ALT_ONLY("Only show altitude"),
    SPEED_ONLY("Only show speed")
}
