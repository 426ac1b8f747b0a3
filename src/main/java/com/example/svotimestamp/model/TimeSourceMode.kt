/*
 * Lists where a stamp's time comes from: the current time, a manual pick, or EXIF.
 */
package com.example.svotimestamp.model

enum class TimeSourceMode(val label: String) {
    REALTIME("Waktu Sekarang (Real-time)"),
    CUSTOM_MANUAL("Waktu Kustom (Pilih Tanggal & Jam)"),
    EXIF_ORIGINAL("Waktu Asli Foto (EXIF)")
}
