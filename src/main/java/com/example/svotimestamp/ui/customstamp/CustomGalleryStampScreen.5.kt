package com.example.svotimestamp.ui.customstamp

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.ColorOption
import com.example.svotimestamp.model.TimeSourceMode
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.model.applyWatermarkTemplate
import com.example.svotimestamp.model.WatermarkTemplate
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helper actions for the gallery stamp screen: date and time pickers, EXIF time import,
// location and template application, colour and text order changes.

// ── Shared Helper Functions ──

private fun showCustomDatePicker(context: Context, studioConfig: MutableState<TimestampConfig>) {
    // DatePickerDialog months run 0 to 11 while customMonth is stored 1 to 12, so the value is
    // shifted down here and back up in the callback. The clamp keeps a stored 0 or 13 from
    // reaching the dialog; the day is passed unclamped.
    DatePickerDialog(
        context,
        { _, year, month, day ->
            studioConfig.value = studioConfig.value.copy(
                timeSourceMode = TimeSourceMode.CUSTOM_MANUAL,
                customYear = year,
                customMonth = month + 1,
                customDay = day
            )
        },
        studioConfig.value.customYear,
        (studioConfig.value.customMonth - 1).coerceIn(0, 11),
        studioConfig.value.customDay
    ).show()
}

private fun showCustomTimePicker(context: Context, studioConfig: MutableState<TimestampConfig>) {
    // true selects the 24-hour view, so hour arrives as 0 to 23. customSecond is left as it was.
    TimePickerDialog(
        context,
        { _, hour, minute ->
            studioConfig.value = studioConfig.value.copy(
                timeSourceMode = TimeSourceMode.CUSTOM_MANUAL,
                customHour = hour,
                customMinute = minute
            )
        },
        studioConfig.value.customHour,
        studioConfig.value.customMinute,
        true
    ).show()
}

private fun applyExifDateFromPhoto(
    context: Context,
    selectedUris: MutableState<List<Uri>>,
    currentPhotoIndex: MutableState<Int>,
    studioConfig: MutableState<TimestampConfig>
) {
    // An empty list or an out-of-range index gives null, and then nothing happens and no toast is
    // shown.
    val currentUri = selectedUris.value.getOrNull(currentPhotoIndex.value)
    if (currentUri != null) {
        val meta = TimestampRenderer.readExifFromUri(context, currentUri)
        if (meta.dateTimeMillis != null) {
            // Calendar uses the device's default time zone, so the fields are local wall-clock
            // time for the EXIF instant. MONTH is 0-based, hence the +1 below.
            val cal = Calendar.getInstance()
            cal.timeInMillis = meta.dateTimeMillis
            studioConfig.value = studioConfig.value.copy(
                timeSourceMode = TimeSourceMode.CUSTOM_MANUAL,
                customYear = cal.get(Calendar.YEAR),
                customMonth = cal.get(Calendar.MONTH) + 1,
                customDay = cal.get(Calendar.DAY_OF_MONTH),
                customHour = cal.get(Calendar.HOUR_OF_DAY),
                customMinute = cal.get(Calendar.MINUTE),
                customSecond = cal.get(Calendar.SECOND)
            )
            Toast.makeText(context, "Waktu diambil dari EXIF asli foto: ${meta.dateTimeRaw}", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Foto ini tidak memiliki metadata waktu EXIF", Toast.LENGTH_SHORT).show()
        }
    }
}

private fun applyLiveAddress(liveAddress: String, liveLat: Double, liveLng: Double, studioConfig: MutableState<TimestampConfig>) {
    studioConfig.value = studioConfig.value.copy(
        liteModeEnabled = true,
        manualAddress = liveAddress,
        manualLat = liveLat,
        manualLng = liveLng
    )
}

private fun extractLinkFromGmaps(
    scope: CoroutineScope,
    gmapsLinkInput: MutableState<String>,
    context: Context,
    isExtractingLink: MutableState<Boolean>,
    studioConfig: MutableState<TimestampConfig>
) {
    // A blank link starts no coroutine and leaves isExtractingLink untouched.
    if (gmapsLinkInput.value.isBlank()) return
    scope.launch {
        extractGmapsLink(context, isExtractingLink, gmapsLinkInput, studioConfig)
    }
}

private fun applyCloudTemplate(
    cloudTemplates: List<com.example.svotimestamp.model.WatermarkTemplate>,
    context: Context,
    studioConfig: MutableState<TimestampConfig>,
    idx: Int
) {
    // Throws if idx is outside cloudTemplates.
    val tpl = cloudTemplates[idx]
    studioConfig.value = studioConfig.value.applyWatermarkTemplate(tpl)
    Toast.makeText(context, "Template '${tpl.templateName}' diterapkan!", Toast.LENGTH_SHORT).show()
}

private fun applyColorOption(opt: ColorOption, studioConfig: MutableState<TimestampConfig>) {
    studioConfig.value = studioConfig.value.copy(mainColor = opt.colorInt)
}

/**
 * The caller must pass idx of at least 1, or list[idx - 1] throws. Swapping in a copy and
 * assigning it as a new value replaces the state rather than mutating the old list.
 */
private fun moveTextOrderUp(idx: Int, studioConfig: MutableState<TimestampConfig>) {
    val config = studioConfig.value
    val list = config.textOrder.toMutableList()
    val temp = list[idx - 1]
    list[idx - 1] = list[idx]
    list[idx] = temp
    studioConfig.value = config.copy(textOrder = list)
}

/**
 * The caller must pass idx below the last index, or list[idx + 1] throws.
 */
private fun moveTextOrderDown(idx: Int, studioConfig: MutableState<TimestampConfig>) {
    val config = studioConfig.value
    val list = config.textOrder.toMutableList()
    val temp = list[idx + 1]
    list[idx + 1] = list[idx]
    list[idx] = temp
    studioConfig.value = config.copy(textOrder = list)
}
