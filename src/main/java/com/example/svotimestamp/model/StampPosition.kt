package com.example.svotimestamp.model

/**
 * The seven points a stamp, map, compass or logo can sit at: the four corners, the middle of the
 * top and bottom edges, and the centre.
 */
enum class StampPosition(val label: String) {
    TOP_LEFT("Kiri Atas"),
    TOP_CENTER("Tengah Atas"),
    TOP_RIGHT("Kanan Atas"),
    CENTER("Tengah"),
    BOTTOM_LEFT("Kiri Bawah"),
    BOTTOM_CENTER("Tengah Bawah"),
    BOTTOM_RIGHT("Kanan Bawah")
}
