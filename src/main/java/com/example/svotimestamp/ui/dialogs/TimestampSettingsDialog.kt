/*
 * Composes every stamp setting on the shared rows, grouped into time, look, location, text, line
 * order, map with compass, altitude and index, and logo. Each control copies the config with one
 * field changed and passes it to update, which hands it up and persists it. Sub-options show only
 * while their parent toggle or mode is on. Text kept as typed, the Maps link and the loaded
 * templates live only in this dialog. The logo upload and link extraction run in the dialog's
 * coroutine scope.
 */
package com.example.svotimestamp.ui.dialogs

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.svotimestamp.model.AddressDisplayMode
import com.example.svotimestamp.model.AltSpeedMode
import com.example.svotimestamp.model.CameraFilterMode
import com.example.svotimestamp.model.CompassStyle
import com.example.svotimestamp.model.GpsFormatMode
import com.example.svotimestamp.model.LogoPlacementMode
import com.example.svotimestamp.model.MarginMode
import com.example.svotimestamp.model.STAMP_COLOR_OPTIONS
import com.example.svotimestamp.model.StampFontFamily
import com.example.svotimestamp.model.StampFontSize
import com.example.svotimestamp.model.StampPosition
import com.example.svotimestamp.model.StorePreset
import com.example.svotimestamp.model.TIMESTAMP_DATE_FORMATS
import com.example.svotimestamp.model.TimeSourceMode
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.model.applyWatermarkTemplate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shown as the current choice when no preset matches, and as the name of the null option below.
 */
private const val LIVE_LOCATION = "Lokasi Live (GPS)"

/**
 * Every setting of the stamp. Each change goes to onConfigChange and is saved at once.
 */
@Composable
fun TimestampSettingsDialog(
    config: TimestampConfig,
    storePresets: List<StorePreset>,
    onConfigChange: (TimestampConfig) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Persists as well as notifying, so a change stays even if the dialog is closed at once.
    val update: (TimestampConfig) -> Unit = {
        onConfigChange(it)
        TimestampPreferences.saveConfig(context, it)
    }
    // Loaded once per opening of the dialog.
    val templates = remember { TimestampPreferences.loadWatermarkTemplates(context) }
    // Held only here; it does not enter the config until extraction succeeds.
    val gmapsUrl = remember { mutableStateOf("") }
    // Handed to extractLocationFromLink with the link; while true it disables the button and
    // changes its label.
    val extracting = remember { mutableStateOf(false) }
    // Typed as text, so a half-typed list or number is not lost while it is parsed.
    var tags by remember { mutableStateOf(config.exifTags.joinToString(", ")) }
    // Text typed into the index field; only a parsable number reaches the config.
    var index by remember { mutableStateOf(config.currentIndexNumber.toString()) }
    // A cancelled pick gives a null uri and nothing happens.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadTimestampLogo(uri, update, config, context) }
    }
    // Null until loaded; reloads when the logo uri changes.
    val logoPreview by produceState<Bitmap?>(null, config.customLogoUri) {
        value = withContext(Dispatchers.IO) { loadCustomLogoBitmap(context, config) }
    }
    // Needs an exact colorInt match; any other color shows as "Kustom".
    val colorName = { c: Int -> STAMP_COLOR_OPTIONS.firstOrNull { it.colorInt == c }?.name ?: "Kustom" }

    SettingsDialog("Timestamp Settings", onDismiss) {
        // The label always reads "Pilih"; picking applies the whole template to the config.
        Pick("Template", "Pilih", templates, { it.templateName }) { update(config.applyWatermarkTemplate(it)) }

        Section("Waktu")
        Pick("Format Tanggal", config.dateFormat, TIMESTAMP_DATE_FORMATS, { it }) { update(config.copy(dateFormat = it)) }
        Pick("Sumber Waktu", config.timeSourceMode.label, TimeSourceMode.entries, { it.label }) {
            update(config.copy(timeSourceMode = it))
        }
        // The date and time pickers show only when the time source is not real time.
        if (config.timeSourceMode != TimeSourceMode.REALTIME) {
            Row {
                // DatePickerDialog counts months from 0: config month 3 opens the picker at 2, and
                // picking December returns 11, which is stored as 12. The coercion keeps an
                // out-of-range month inside 0..11.
                TextButton(onClick = {
                    DatePickerDialog(context, { _, y, m, d ->
                        update(config.copy(customYear = y, customMonth = m + 1, customDay = d))
                    }, config.customYear, (config.customMonth - 1).coerceIn(0, 11), config.customDay).show()
                }) { Text(String.format(Locale.US, "Tanggal %02d/%02d/%d", config.customDay, config.customMonth, config.customYear)) }
                // 24-hour picker; the custom second is left as it was.
                TextButton(onClick = {
                    TimePickerDialog(context, { _, h, min ->
                        update(config.copy(customHour = h, customMinute = min))
                    }, config.customHour, config.customMinute, true).show()
                }) { Text(String.format(Locale.US, "Jam %02d:%02d", config.customHour, config.customMinute)) }
            }
            Toggle("Jam Berjalan", config.tickCustomTime) { update(config.copy(tickCustomTime = it)) }
        }

        Section("Tampilan")
        Pick("Posisi Stamp", config.position.label, StampPosition.entries, { it.label }) { update(config.copy(position = it)) }
        Pick("Ukuran Font", config.fontSize.label, StampFontSize.entries, { it.label }) { update(config.copy(fontSize = it)) }
        Pick("Jenis Font", config.fontFamily.label, StampFontFamily.entries, { it.label }) { update(config.copy(fontFamily = it)) }
        Pick("Warna Teks", colorName(config.textColor), STAMP_COLOR_OPTIONS, { it.name }) { update(config.copy(textColor = it.colorInt)) }
        // Alpha runs from 0 (invisible) to 255 (opaque).
        Slide("Opasitas Teks", config.textAlpha, 0..255) { update(config.copy(textAlpha = it)) }
        Pick("Warna Latar", colorName(config.backgroundColor), STAMP_COLOR_OPTIONS, { it.name }) {
            update(config.copy(backgroundColor = it.colorInt))
        }
        Slide("Opasitas Latar", config.backgroundAlpha, 0..255) { update(config.copy(backgroundAlpha = it)) }
        Pick("Margin", config.marginMode.label, MarginMode.entries, { it.label }) { update(config.copy(marginMode = it)) }
        Pick("Filter Kamera", config.cameraFilter.label, CameraFilterMode.entries, { it.label }) { update(config.copy(cameraFilter = it)) }

        Section("Lokasi")
        // A preset is used only while the custom location is off, so choosing one turns it off.
        Pick("Preset Lokasi", storePresets.firstOrNull { it.code == config.selectedPresetCode }?.name ?: LIVE_LOCATION,
            listOf<StorePreset?>(null) + storePresets, { it?.name ?: LIVE_LOCATION }) {
            // The null entry means the live fix. Picking it or a preset also turns the custom
            // location off.
            update(config.copy(selectedPresetCode = it?.code ?: "", useCustomLocation = false))
        }
        Toggle("Lokasi Kustom", config.useCustomLocation) { update(config.copy(useCustomLocation = it)) }
        if (config.useCustomLocation) {
            Field("Nama Toko", config.customStoreName) { update(config.copy(customStoreName = it)) }
            Field("Alamat Kustom", config.customAddress) { update(config.copy(customAddress = it)) }
            // Read-only here; no field in this dialog edits the custom coordinates.
            Text(String.format(Locale.US, "%.6f, %.6f", config.customLat, config.customLng), fontSize = 12.sp)
        }
        Field("Link Google Maps", gmapsUrl.value) { gmapsUrl.value = it }
        // Enabled only with a non-blank link and no extraction already running.
        Button(
            onClick = { scope.launch { extractLocationFromLink(context, update, config, extracting, gmapsUrl) } },
            enabled = !extracting.value && gmapsUrl.value.isNotBlank()
        ) { Text(if (extracting.value) "Mengekstrak..." else "Ambil Lokasi dari Link") }
        Pick("Mode Alamat", config.addressMode.label, AddressDisplayMode.entries, { it.label }) { update(config.copy(addressMode = it)) }
        Pick("Format GPS", config.gpsFormat.label, GpsFormatMode.entries, { it.label }) { update(config.copy(gpsFormat = it)) }

        Section("Teks")
        Field("Teks Kustom", config.customText) { update(config.copy(customText = it)) }
        Pick("Teks Tersimpan", "Pilih", config.savedCustomTexts, { it }) { update(config.copy(customText = it)) }
        // Disabled for blank text or text already saved, so the list gets no duplicates.
        TextButton(
            onClick = { update(config.copy(savedCustomTexts = config.savedCustomTexts + config.customText)) },
            enabled = config.customText.isNotBlank() && config.customText !in config.savedCustomTexts
        ) { Text("Simpan Teks Ini") }
        // The raw text is kept as typed while the config gets the parsed list: "a, , b " becomes
        // [a, b].
        Field("Tag EXIF (pisahkan koma)", tags) {
            tags = it
            update(config.copy(exifTags = it.split(",").map { t -> t.trim() }.filter { t -> t.isNotBlank() }))
        }

        Section("Urutan Baris")
        // Each row moves its key one place with removeAt then add. For [A, B, C], moving C up
        // removes it, giving [A, B], then adds it at 1, giving [A, C, B]. The end buttons are
        // disabled, so i - 1 and i + 1 stay in range.
        config.textOrder.forEachIndexed { i, key ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(key, Modifier.weight(1f), fontSize = 13.sp)
                IconButton(onClick = {
                    update(config.copy(textOrder = config.textOrder.toMutableList().apply { add(i - 1, removeAt(i)) }))
                }, enabled = i > 0) { Icon(Icons.Default.KeyboardArrowUp, "Naik") }
                IconButton(onClick = {
                    update(config.copy(textOrder = config.textOrder.toMutableList().apply { add(i + 1, removeAt(i)) }))
                }, enabled = i < config.textOrder.lastIndex) { Icon(Icons.Default.KeyboardArrowDown, "Turun") }
            }
        }

        Section("Peta, Kompas, Altitude & Indeks")
        Toggle("Peta Mini", config.showMap) { update(config.copy(showMap = it)) }
        if (config.showMap) {
            Pick("Posisi Peta", config.mapPosition.label, StampPosition.entries, { it.label }) { update(config.copy(mapPosition = it)) }
            Toggle("Satelit", config.mapTypeSatellite) { update(config.copy(mapTypeSatellite = it)) }
            Slide("Opasitas Peta", config.mapAlpha, 0..255) { update(config.copy(mapAlpha = it)) }
            // Map size range 100..400; map zoom below runs 3..19.
            Slide("Ukuran Peta", config.mapSizePx, 100..400) { update(config.copy(mapSizePx = it)) }
            Slide("Zoom Peta", config.mapZoom, 3..19) { update(config.copy(mapZoom = it)) }
        }
        Toggle("Kompas", config.showCompass) { update(config.copy(showCompass = it)) }
        if (config.showCompass) {
            Pick("Posisi Kompas", config.compassPosition.label, StampPosition.entries, { it.label }) { update(config.copy(compassPosition = it)) }
            Pick("Gaya Kompas", config.compassStyle.label, CompassStyle.entries, { it.label }) { update(config.copy(compassStyle = it)) }
            Toggle("Arah Kustom", config.useCustomCompass) { update(config.copy(useCustomCompass = it)) }
            if (config.useCustomCompass) {
                // The slider shows the whole degree, dropping any fraction of the stored float.
                Slide("Arah (°)", config.customCompassDegree.toInt(), 0..359) { update(config.copy(customCompassDegree = it.toFloat())) }
            }
        }
        Toggle("Altitude & Speed", config.showAltSpeed) { update(config.copy(showAltSpeed = it)) }
        if (config.showAltSpeed) {
            Pick("Tampilkan", config.altSpeedMode.label, AltSpeedMode.entries, { it.label }) { update(config.copy(altSpeedMode = it)) }
            Toggle("Satuan Metrik", config.useMetricUnits) { update(config.copy(useMetricUnits = it)) }
        }
        Toggle("Nomor Indeks", config.showIndexNumber) { update(config.copy(showIndexNumber = it)) }
        if (config.showIndexNumber) {
            // "12a" stays in the field but changes nothing; "13" sets the next number at once.
            Field("Nomor Berikutnya", index) {
                index = it
                it.toIntOrNull()?.let { n -> update(config.copy(currentIndexNumber = n)) }
            }
        }

        Section("Logo")
        Toggle("Tampilkan Logo", config.showLogo) { update(config.copy(showLogo = it)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Upload works even while the logo is hidden, and the preview shows whatever is
            // loaded.
            Button(onClick = { logoPicker.launch("image/*") }) { Text("Upload Logo") }
            logoPreview?.let { Image(it.asImageBitmap(), "Logo Stamp", Modifier.padding(start = 8.dp).size(40.dp)) }
        }
        if (config.showLogo) {
            Pick("Penempatan Logo", config.logoPlacementMode.label, LogoPlacementMode.entries, { it.label }) {
                update(config.copy(logoPlacementMode = it))
            }
            Pick("Posisi Logo", config.logoPosition.label, StampPosition.entries, { it.label }) { update(config.copy(logoPosition = it)) }
            // Logo size runs from 5 to 40 percent.
            Slide("Ukuran Logo (%)", config.logoSizePercent, 5..40) { update(config.copy(logoSizePercent = it)) }
            Slide("Opasitas Logo", config.logoAlpha, 0..255) { update(config.copy(logoAlpha = it)) }
        }
    }
}
