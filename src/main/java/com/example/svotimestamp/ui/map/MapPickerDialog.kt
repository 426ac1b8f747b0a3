/*
 * Shows a dimmed overlay with a panel holding one map tile and two coordinate fields, all driven
 * by a single latitude and longitude state pair. Tapping the tile turns the tap's position into a
 * new point through the Web-Mercator helper, typing a valid coordinate sets the point directly,
 * and each change of the point fetches the tile again. Confirming looks up an address for the
 * current point and hands point and address to the caller. Back, a tap outside the panel or the
 * cancel button call the dismiss callback instead.
 */
package com.example.svotimestamp.ui.map

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.svotimestamp.network.SvoApiClient
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

// Street level: one tile spans a few hundred metres, enough to pick a store's doorstep.
private const val PICKER_ZOOM = 16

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
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The numeric pair is what the map and the confirm action use; the two text states hold what
    // the fields show, and may differ from it while the typed text does not parse or is out of
    // range.
    var lat by remember { mutableStateOf(initialLat) }
    var lng by remember { mutableStateOf(initialLng) }
    var latText by remember { mutableStateOf(formatCoord(initialLat)) }
    var lngText by remember { mutableStateOf(formatCoord(initialLng)) }
    var mapBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var isResolving by remember { mutableStateOf(false) }

    // Restarts whenever the point changes, cancelling a fetch still running for the old point. The
    // bitmap is not cleared first, so the old map stays until the new result replaces it.
    LaunchedEffect(lat, lng) {
        mapBitmap = SvoApiClient.fetchMiniMapBitmap(lat, lng, PICKER_ZOOM, false)
    }

    // Laid in the screen's own window over the studio, like the camera's settings panels, rather
    // than in a dialog window: back and a tap on the dimmed studio cancel, as with a dialog.
    BackHandler(onBack = onDismiss)
    // The pointerInput key restarts tap detection when a new dismiss callback is passed, so the
    // current one is the one called.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
        contentAlignment = Alignment.Center
    ) {
        // Taps on the panel itself stop here instead of reaching the dimmed area behind it.
        Surface(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth()
                .pointerInput(Unit) { detectTapGestures { } },
            shape = RoundedCornerShape(20.dp),
            color = Color.White
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Pilih Lokasi di Peta", color = Color(0xFF0F172A), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The map is the one tile that holds the point, stretched square, so a tap's
                // fraction of the box is its fraction of that tile.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(Color(0xFFE2E8F0))
                        .semantics { contentDescription = "Peta Lokasi" }
                        .pointerInput(lat, lng) {
                            // Dividing by the box size gives the tap as a fraction of the tile: a
                            // tap in the exact centre gives 0.5 and 0.5, the centre of the tile
                            // that holds the current point. Keying on lat and lng restarts this
                            // detector whenever the point moves.
                            detectTapGestures { pos ->
                                val (newLat, newLng) = tileFractionToLatLng(
                                    lat, lng, PICKER_ZOOM, pos.x / size.width, pos.y / size.height
                                )
                                // Both the numbers and the field texts are updated, so the fields
                                // show the tapped point with six decimals.
                                lat = newLat
                                lng = newLng
                                latText = formatCoord(newLat)
                                lngText = formatCoord(newLng)
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    val bmp = mapBitmap
                    if (bmp != null) {
                        Image(bmp.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                    } else {
                        Text("Peta tidak tersedia", color = Color(0xFF64748B), fontSize = 12.sp)
                    }
                }
                // Typed text only moves the point once it reads as a coordinate in range; the
                // field keeps whatever was typed meanwhile.
                OutlinedTextField(
                    value = latText,
                    onValueChange = { t ->
                        latText = t
                        t.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }?.let { lat = it }
                    },
                    label = { Text("Latitude") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = lngText,
                    onValueChange = { t ->
                        lngText = t
                        t.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }?.let { lng = it }
                    },
                    label = { Text("Longitude") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(modifier = Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onDismiss) { Text("Batal") }
                    TextButton(
                        onClick = {
                            isResolving = true
                            scope.launch {
                                val address = reverseGeocodeAddress(context, lat, lng)
                                isResolving = false
                                onLocationSelected(lat, lng, address)
                            }
                        },
                        enabled = !isResolving
                    ) {
                        if (isResolving) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        else Text("Gunakan Lokasi Ini")
                    }
                }
            }
        }
    }
}

private fun formatCoord(v: Double): String = String.format(Locale.US, "%.6f", v)

/**
 * Web-Mercator: finds the tile at [zoom] that holds (lat, lng), then the point at fraction
 * (fx, fy) of that tile, measured from its top-left corner.
 */
internal fun tileFractionToLatLng(lat: Double, lng: Double, zoom: Int, fx: Float, fy: Float): Pair<Double, Double> {
    // Tiles per axis at this zoom: 65536 at zoom 16.
    val n = (1 shl zoom).toDouble()
    val latRad = Math.toRadians(lat)
    // Column of the tile holding the longitude; at lng 0 and zoom 16 this is floor(0.5 × 65536) =
    // 32768.
    val tileX = floor((lng + 180.0) / 360.0 * n)
    // Row of the tile, counted from the top with y growing southward; at lat 0 the logarithm is
    // ln(1) = 0, so the row is also 32768.
    val tileY = floor((1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n)
    // Coercing the fractions keeps the result inside that tile's span; x and y are positions
    // across the whole world map, from 0 to 1.
    val x = (tileX + fx.coerceIn(0f, 1f)) / n
    val y = (tileY + fy.coerceIn(0f, 1f)) / n
    val newLng = x * 360.0 - 180.0
    // Inverse of the row formula. From (0, 0) with fx = fy = 0.5, x = y = 32768.5 / 65536 ≈
    // 0.5000076, giving lng ≈ 0.002747 and lat ≈ -0.002747, half a tile east and south of the
    // origin.
    val newLat = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y))))
    return newLat to newLng
}
