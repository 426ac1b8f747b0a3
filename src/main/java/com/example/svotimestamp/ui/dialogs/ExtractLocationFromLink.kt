/*
 * Turns the Maps link held in gmapsUrlState into coordinates, reverse geocodes them and hands the
 * caller a copy of config with custom location switched on, with isExtractingState set true while
 * this runs.
 */
package com.example.svotimestamp.ui.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.network.SvoApiClient
import com.example.svotimestamp.ui.map.reverseGeocodeAddress

/**
 * Extracts coordinates from a Google Maps link and reverse geocodes them into the custom location.
 */
suspend fun extractLocationFromLink(
    context: Context,
    onConfigChange: (TimestampConfig) -> Unit,
    config: TimestampConfig,
    isExtractingState: MutableState<Boolean>,
    gmapsUrlState: MutableState<String>
) {
    isExtractingState.value = true
    val coords = SvoApiClient.extractLatLngFromGoogleMapsUrl(gmapsUrlState.value)
    if (coords != null) {
        // The pair's first value is used as latitude and its second as longitude, matching
        // customLat and customLng below.
        val addr = reverseGeocodeAddress(context, coords.first, coords.second)
        onConfigChange(config.copy(
            useCustomLocation = true,
            customLat = coords.first,
            customLng = coords.second,
            customAddress = addr
        ))
        Toast.makeText(context, "Koordinat & alamat berhasil diekstrak!", Toast.LENGTH_SHORT).show()
    } else {
        // A null result leaves config untouched and only shows the failure Toast.
        Toast.makeText(context, "Gagal mengekstrak koordinat dari link", Toast.LENGTH_SHORT).show()
    }
    isExtractingState.value = false
}
