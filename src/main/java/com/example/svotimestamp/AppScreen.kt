package com.example.svotimestamp

/**
 * The screens SvoTimestampApp switches between.
 */
enum class AppScreen {
    LOGIN, CAMERA, CUSTOM_STAMP_STUDIO, ALBUM
}
