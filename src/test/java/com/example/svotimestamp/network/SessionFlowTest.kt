/*
 * Drives MainActivity through ActivityScenario against the stub backend. It asserts on what the
 * screen shows, what the stub recorded and what TimestampPreferences holds afterwards.
 * StubBackendRule has order 0, so the backend URL properties are set before the compose rule
 * starts. launch records every scenario so that close can shut them all after each test. Waits
 * poll the semantics tree by text or content description, except for a fixed sleep where the
 * result comes back on an IO thread.
 */
package com.example.svotimestamp.network

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.svotimestamp.MainActivity
import com.example.svotimestamp.StubBackendRule
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.model.defaultStorePresets
import com.example.svotimestamp.signInForTest
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Sign-in, the session check at start and the usage notices, through MainActivity. */
@RunWith(AndroidJUnit4::class)
class SessionFlowTest {
    @get:Rule(order = 0)
    val backend = StubBackendRule()

    // Effects resume on the main thread, as on a phone, so their toasts can show.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    // A scenario left open keeps its recomposer running into the next test.
    @After
    fun close() = opened.forEach { runCatching { it.close() } }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { opened += it }

    /**
     * True when at least one node shows this text; used as the condition polled by waitUntil.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The camera screen counts as showing when a node described "Ambil Foto" exists.
     */
    private fun onCamera() = rule.onAllNodesWithContentDescription("Ambil Foto").fetchSemanticsNodes().isNotEmpty()

    /**
     * The event_type of each notification the stub has received.
     */
    private fun events() = backend.stub.notifications.map { it["event_type"] }

    /**
     * An empty value is not typed, so that field stays empty before Masuk is pressed.
     */
    private fun signIn(user: String, password: String) {
        if (user.isNotEmpty()) rule.onNodeWithText("User ID").performTextInput(user)
        if (password.isNotEmpty()) rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Masuk").performClick()
    }

    @Test
    fun signInReachesTheCameraWithTheBackendsPresets() {
        launch()
        signIn("svo001", "rahasia123")
        rule.waitUntil(5_000) { onCamera() }
        // A good sign-in replaces the stored presets and templates with the ones the stub serves.
        assertEquals(listOf("STUB-001", "STUB-002"), TimestampPreferences.loadStorePresets(app).map { it.code })
        assertEquals(listOf("STUB-TPL"), TimestampPreferences.loadWatermarkTemplates(app).map { it.templateCode })
    }

    @Test
    fun emptyFieldAndWrongPasswordStayOnLoginWithAMessage() {
        launch()
        signIn("svo001", "")
        // The empty password is refused on screen without calling the backend, so no wait is
        // needed here; the wrong password needs the round trip.
        rule.onNodeWithText("User ID dan password wajib diisi").assertExists()
        signIn("", "salah")
        rule.waitUntil(5_000) { shows("User ID atau password salah") }
        assertFalse(SvoApiClient.isLoggedIn(app))
    }

    @Test
    fun startSignedInSyncsPresetsAndARefusedTokenGoesBackToLogin() {
        // login stores a real session. The defaults saved next must be replaced by STUB-001 once
        // the launched activity's start-up check has run.
        runBlocking { SvoApiClient.login(app, "svo001", "rahasia123") }
        TimestampPreferences.saveStorePresets(app, defaultStorePresets)
        val first = launch()
        rule.waitUntil(5_000) { TimestampPreferences.loadStorePresets(app).first().code == "STUB-001" }
        first.close()

        // A token the backend never issued.
        signInForTest(app)
        launch()
        // A refused token sends the app back to sign-in with the toast checked below.
        rule.waitUntil(5_000) { shows("Masuk untuk melanjutkan") }
        assertEquals("Sesi tidak valid, silakan login kembali", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backendDownKeepsTheSessionAndTheCamera() {
        // With the backend stopped, the start-up check cannot connect; both the stored session and
        // the camera screen must survive that.
        backend.stub.stop()
        signInForTest(app)
        launch()
        // The refused connection comes back on an IO thread: give it time, then look again.
        Thread.sleep(500)
        rule.waitForIdle()
        assertTrue(onCamera())
        assertTrue(SvoApiClient.isLoggedIn(app))
    }

    @Test
    fun usageNoticesAndTheStudiosCaptureLogReachTheBackend() {
        runBlocking { SvoApiClient.login(app, "svo001", "rahasia123") }
        // A 64×48 JPEG shared with ACTION_SEND opens the studio. Its generate button must lead to
        // exactly one capture log with media_type gallery_custom.
        val photo = File(app.cacheDir, "shared.jpg").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)))
        rule.waitUntil(5_000) { shows("Generate & Simpan Foto") }
        rule.onNodeWithText("Generate & Simpan Foto").performClick()
        rule.waitUntil(10_000) { backend.stub.captureLogs.isNotEmpty() }
        assertEquals("gallery_custom", backend.stub.captureLogs.single()["media_type"])

        // Leaving the studio, then Upload & Timpa and back, then opening the album must send the
        // studio and album notices.
        rule.onNodeWithContentDescription("Back to Camera").performClick()
        rule.onNodeWithText("Upload & Timpa").performClick()
        rule.onNodeWithContentDescription("Back to Camera").performClick()
        rule.onNodeWithContentDescription("Album").performClick()
        rule.waitUntil(5_000) { events().containsAll(listOf("OPEN_CUSTOM_STUDIO", "OPEN_BUILT_IN_ALBUM")) }
        rule.onNodeWithContentDescription("Kembali").performClick()
        rule.onNodeWithContentDescription("Logout").performClick()
        // Logout must send USER_LOGOUT, titled with the user id, as the last notice.
        rule.waitUntil(5_000) { "USER_LOGOUT" in events() }
        assertEquals("Logout Aplikasi: svo001", backend.stub.notifications.last()["title"])
    }
}
