package com.example.svotimestamp.ui.map

import androidx.compose.runtime.Composable

/**
 * Lets the user pick a point on the map and hands back the point and its address.
 */
@Composable
fun MapPickerDialog(
    initialLat: Double,
    initialLng: Double,
    onDismiss: () -> Unit,
    onLocationSelected: (Double, Double, String) -> Unit
) {
    TODO("issue 6")
}
