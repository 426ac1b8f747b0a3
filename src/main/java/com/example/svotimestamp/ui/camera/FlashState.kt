package com.example.svotimestamp.ui.camera

/**
 * Menyimpan mode flash yang dipilih user.
 *
 * OFF     - flash dimatikan
 * ON      - flash menyala
 * AUTO    - flash otomatis
 * TORCH   - lampu senter tetap menyala
 */
enum class FlashState {
    /**
     * Declaration order sets ordinals: OFF is 0, TORCH is 3.
     */
    OFF, ON, AUTO, TORCH
}
