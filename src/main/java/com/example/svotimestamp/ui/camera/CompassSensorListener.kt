/*
 * Copies the first value of each sensor event into a Compose state, so composables that read it
 * recompose with the latest heading.
 */
package com.example.svotimestamp.ui.camera

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableState

class CompassSensorListener(
    private val compassHeading: MutableState<Float>
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        // Null or empty events leave the previous heading unchanged.
        if (event != null && event.values.isNotEmpty()) {
            compassHeading.value = event.values[0]
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
