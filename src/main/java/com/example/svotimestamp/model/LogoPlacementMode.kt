/*
 * Lists where a logo can go: beside the timestamp text, at a free corner position, or both.
 */
package com.example.svotimestamp.model

enum class LogoPlacementMode(val label: String) {
    INLINE_WITH_TEXT("Di Samping Teks Timestamp (Stamp Icon)"),
    CORNER_POSITION("Posisi Bebas di Sudut/Tengah (7 Titik)"),
    BOTH("Keduanya (Samping Teks + Sudut)")
}
