package com.example.svotimestamp.ui.camera

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.svotimestamp.model.TimestampPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1000dp")
class CameraScreenTest {
    @get:Rule
    val rule = CameraRule()

    @Test
    fun previewOpensTheBackCamera() {
        rule.launchCamera()
        assertEquals("0", openedCameraId())
    }

    @Test
    fun flashAndTimerCycle() {
        rule.launchCamera()
        for (s in listOf("ON", "AUTO", "TORCH", "OFF")) {
            rule.onNodeWithContentDescription("Flash", substring = true).performClick()
            rule.onNodeWithContentDescription("Flash $s").assertExists()
        }
        for (t in listOf(2, 5, 10, 0)) {
            rule.onNodeWithContentDescription("Timer", substring = true).performClick()
            rule.onNodeWithContentDescription("Timer $t s").assertExists()
            assertEquals(t, TimestampPreferences.loadConfig(app).timerSeconds)
        }
    }
}
