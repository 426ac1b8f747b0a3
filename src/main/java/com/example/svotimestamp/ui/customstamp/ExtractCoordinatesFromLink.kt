/*
 * Turns a pasted Google Maps link into a latitude and longitude, reverse-geocodes that point to an
 * address, and writes both into the studio config with custom location switched on. The busy flag
 * is raised before the lookup and lowered after it, and a toast reports success or failure.
 */
package com.example.svotimestamp.ui.customstamp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.network.SvoApiClient
import com.example.svotimestamp.ui.map.reverseGeocodeAddress

suspend fun extractCoordinatesFromLink(
    context: Context,
    isExtractingLink: MutableState<Boolean>,
    gmapsLinkInput: MutableState<String>,
    studioConfig: MutableState<TimestampConfig>
) {
    isExtractingLink.value = true
    val latLng = SvoApiClient.extractLatLngFromGoogleMapsUrl(gmapsLinkInput.value)
    if (latLng != null) {
        val address = reverseGeocodeAddress(context, latLng.first, latLng.second)
        // copy keeps every other config field as it was, so only these four location fields
        // change.
        studioConfig.value = studioConfig.value.copy(
            useCustomLocation = true,
            customAddress = address,
            customLat = latLng.first,
            customLng = latLng.second
        )
        Toast.makeText(context, "Koordinat & alamat berhasil diekstrak!", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "Gagal mengekstrak koordinat dari link", Toast.LENGTH_SHORT).show()
    }
    isExtractingLink.value = false
}
