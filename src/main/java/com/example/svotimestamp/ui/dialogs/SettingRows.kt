/*
 * Provides the frame and rows that both settings dialogs are built from: a scrim with a card, a
 * scrolling body and a close button, plus headings and one-line rows for picks, switches, sliders
 * and text. The rows keep no setting state of their own; they show the value they are given and
 * report changes through their callback, so the caller copies and saves the config.
 */
package com.example.svotimestamp.ui.dialogs

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The rows both settings dialogs are built from.

/**
 * Laid over the camera in its own window rather than a Dialog's: Robolectric, the host here, lays out
 * a dialog window that holds a text field without end.
 */
@Composable
internal fun SettingsDialog(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Back closes the dialog just as the close button does.
    BackHandler(onBack = onDismiss)
    // The scrim takes the touches, so the camera's buttons under it stay out of reach.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).pointerInput(Unit) {}, contentAlignment = Alignment.Center) {
        Surface(Modifier.padding(24.dp), shape = RoundedCornerShape(16.dp)) {
            Column(Modifier.padding(16.dp)) {
                Text(title, fontWeight = FontWeight.Bold)
                // weight(1f, fill = false) lets the body shrink to its content but never grow past
                // the space left, so the title and close button stay on screen while the body
                // scrolls.
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), content = content)
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Tutup") }
            }
        }
    }
}

@Composable
internal fun Section(title: String) {
    Text(title, Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold)
}

/** A label with the current choice; tapping it lists the options. */
@Composable
internal fun <T> Pick(label: String, current: String, options: List<T>, name: (T) -> String, onPick: (T) -> Unit) {
    // Each Pick keeps its own open flag, so only one menu opens per tap.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 13.sp)
        Box {
            // current is free text and need not match any option, e.g. "Pilih" or "Kustom".
            TextButton(onClick = { open = true }) { Text(current, fontSize = 12.sp) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach {
                    // The menu closes before onPick runs.
                    DropdownMenuItem(text = { Text(name(it)) }, onClick = {
                        open = false
                        onPick(it)
                    })
                }
            }
        }
    }
}

/** The whole row toggles, not only the switch. */
@Composable
internal fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f), fontSize = 13.sp)
        // A null onCheckedChange leaves the switch for display only, so each tap is handled once,
        // by the row's toggleable.
        Switch(checked, onCheckedChange = null)
    }
}

@Composable
internal fun Slide(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Text("$label: $value", fontSize = 13.sp)
    // The float is truncated, so 127.8 reports 127. The slider has no steps, so a drag reports
    // many values and each is passed on.
    Slider(value.toFloat(), { onChange(it.toInt()) }, valueRange = range.first.toFloat()..range.last.toFloat())
}

@Composable
internal fun Field(label: String, value: String, onChange: (String) -> Unit) {
    // onChange fires on each keystroke; the caller decides whether to save it.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}
