/*
 * Lists how much address text can be shown, from a full address or a named branch plus address
 * down to none, each with a label string.
 */
package com.example.svotimestamp.model

enum class AddressDisplayMode(val label: String) {
    FULL_ADDRESS("Alamat Lengkap (Jalan, Kec, Kota, Prov)"),
    STREET_AND_CITY("Jalan & Kota"),
    CITY_AND_PROVINCE("Kota & Provinsi"),
    PRESET_STORE_FULL("Nama Cabang + Alamat Lengkap"),
    CUSTOM_MANUAL("Alamat Kustom Manual"),
    NONE("Sembunyikan Alamat (None)")
}
