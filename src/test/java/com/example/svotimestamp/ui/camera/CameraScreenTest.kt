/*
 * Checks the camera screen's controls with a session signed in against StubBackendRule's backend.
 * It covers the flash and timer buttons cycling through their states, and the preset sync, studio,
 * album and logout buttons leading to their screens.
 */
package com.example.svotimestamp.ui.camera

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.svotimestamp.StubBackendRule
import com.example.svotimestamp.network.SvoApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class CameraScreenTest {
    @get:Rule
    val backend = StubBackendRule()

    @get:Rule
    val rule = CameraRule()

    @Before
    fun signIn() {
        // Logging in before launch means launchCamera skips its own sign-in.
        runBlocking { SvoApiClient.login(app, "svo001", "rahasia123") }
    }

    @Test
    fun flashAndTimerCycle() {
        rule.launchCamera()
        // Each click moves the flash one step; matching by substring finds the button whatever
        // state it shows, and four steps come back to OFF.
        for (s in listOf("ON", "AUTO", "TORCH", "OFF")) {
            rule.onNodeWithContentDescription("Flash", substring = true).performClick()
            rule.onNodeWithContentDescription("Flash $s").assertExists()
        }
        for (t in listOf(2, 5, 10, 0)) {
            rule.onNodeWithContentDescription("Timer", substring = true).performClick()
            rule.onNodeWithContentDescription("Timer $t s").assertExists()
        }
    }

    @Test
    fun buttonsLeadWhereMainActivitySays() {
        rule.launchCamera()
        rule.onNodeWithContentDescription("Sinkron Preset").performClick()
        // The sync reports only through a toast, so up to 5 s are allowed for its text.
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Preset lokasi disinkronkan (2 cabang)" }
        // Each destination is confirmed by a text on the screen it opens, then left by that
        // screen's back button.
        rule.onNodeWithText("Upload & Timpa").performClick()
        rule.onNodeWithText("Custom Photo Studio").assertExists()
        rule.onNodeWithContentDescription("Back to Camera").performClick()
        rule.onNodeWithContentDescription("Album").performClick()
        rule.onNodeWithText("Belum ada foto tersimpan").assertExists()
        rule.onNodeWithContentDescription("Kembali").performClick()
        rule.onNodeWithContentDescription("Logout").performClick()
        rule.onNodeWithText("Masuk untuk melanjutkan").assertExists()
    }
}
