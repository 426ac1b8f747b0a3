/*
 * Immutable holder of photo timestamp and coordinates, each null by default.
 */
package com.example.svotimestamp.engine

data class ExifPhotoMetadata(
    val dateTimeMillis: Long? = null,
    val dateTimeRaw: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null
)
