/*
 * Lists the selectable camera color filter modes, each carrying a label string.
 */
package com.example.svotimestamp.model

enum class CameraFilterMode(val label: String) {
    NORMAL("Normal"),
    BLACK_AND_WHITE("Black & white"),
    SEPIA("Filter: Warm / Sepia"),
    COOL("Filter: Cool"),
    HIGH_CONTRAST("Filter: High Contrast")
}
