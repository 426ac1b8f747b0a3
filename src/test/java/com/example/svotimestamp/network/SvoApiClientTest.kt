/*
 * Calls SvoApiClient directly against a fresh stub backend for each test. It covers the session
 * check when the token is valid, refused or offline, the notices and capture logs it posts,
 * parsing of map links, and mini-map tile fetches. The asserts read what the stub recorded in its
 * notifications, captureLogs and tiles lists.
 */
package com.example.svotimestamp.network

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.svotimestamp.StubBackendRule
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.model.defaultStorePresets
import com.example.svotimestamp.signInForTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SvoApiClientTest {
    @get:Rule
    val backend = StubBackendRule()

    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun sessionCheckSyncsWhenValidClearsWhenRefusedKeepsWhenOffline() = runBlocking {
        assertTrue(SvoApiClient.login(ctx, "svo001", "rahasia123").success)
        TimestampPreferences.saveStorePresets(ctx, defaultStorePresets)
        val synced = SvoApiClient.verifySessionAndSyncPresets(ctx)
        assertTrue(synced.success)
        // A valid session replaces the saved default presets with the stub's list.
        assertEquals(listOf("STUB-001", "STUB-002"), TimestampPreferences.loadStorePresets(ctx).map { it.code })

        // A token the backend never issued.
        signInForTest(ctx)
        assertFalse(SvoApiClient.verifySessionAndSyncPresets(ctx).success)
        // A refused token fails the check and also clears the session.
        assertFalse(SvoApiClient.isLoggedIn(ctx))

        signInForTest(ctx)
        backend.stub.stop()
        assertFalse(SvoApiClient.verifySessionAndSyncPresets(ctx).success)
        // Offline, the check fails but the session is kept, and login fails too.
        assertTrue(SvoApiClient.isLoggedIn(ctx))
        assertFalse(SvoApiClient.login(ctx, "svo001", "rahasia123").success)
    }

    @Test
    fun noticesAndCaptureLogsReachTheBackend() = runBlocking {
        SvoApiClient.login(ctx, "svo001", "rahasia123")
        assertTrue(SvoApiClient.sendDataCenterNotification(ctx, "USAGE", "OPEN_BUILT_IN_ALBUM", "t", "m", "Bandung", -6.9, 107.6))
        val preview = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        assertTrue(SvoApiClient.logTimestampCapture(ctx, "gallery_custom", "01 Jan 2026", "Bandung", -6.9, 107.6, "teks", "SVO_1.jpg", preview))

        // Only the logout notice goes out once the session is gone.
        SvoApiClient.logout(ctx)
        assertFalse(SvoApiClient.sendDataCenterNotification(ctx, "USAGE", "OPEN_CUSTOM_STUDIO", "t", "m"))
        // The true last argument lets the logout notice go out with no session. The refused
        // OPEN_CUSTOM_STUDIO notice never reaches the stub, which holds just two.
        assertTrue(SvoApiClient.sendDataCenterNotification(ctx, "USAGE", "USER_LOGOUT", "t", "m", null, 0.0, 0.0, true))

        val notices = backend.stub.notifications
        assertEquals(listOf("OPEN_BUILT_IN_ALBUM", "USER_LOGOUT"), notices.map { it["event_type"] })
        assertEquals("svo001", notices[0]["user_id"])
        val log = backend.stub.captureLogs.single()
        assertEquals("SVO_1.jpg", log["saved_file_name"])
        // The 800×600 preview arrives as a non-empty string in the log.
        assertTrue((log["preview_jpeg"] as String).isNotEmpty())
    }

    @Test
    fun mapsLinkForms() {
        val p = -6.2 to 106.8
        // Each link form gives the same point: @ in the path, q= with an encoded comma, query=,
        // and ll= with a + before the longitude.
        assertEquals(p, SvoApiClient.extractLatLngFromGoogleMapsUrl("https://www.google.com/maps/@-6.2,106.8,17z"))
        assertEquals(p, SvoApiClient.extractLatLngFromGoogleMapsUrl("https://maps.google.com/?q=-6.2%2C106.8"))
        assertEquals(p, SvoApiClient.extractLatLngFromGoogleMapsUrl("https://www.google.com/maps/search/?api=1&query=-6.2,106.8"))
        assertEquals(p, SvoApiClient.extractLatLngFromGoogleMapsUrl("https://maps.google.com/maps?ll=-6.2,+106.8&z=15"))
        // The place pin wins over the view's centre.
        assertEquals(p, SvoApiClient.extractLatLngFromGoogleMapsUrl("https://www.google.com/maps/place/X/@-6.3,106.9,15z/data=!3m1!4b1!3d-6.2!4d106.8"))
        assertNull(SvoApiClient.extractLatLngFromGoogleMapsUrl("https://www.google.com/maps/place/Monas"))
        // A latitude of 95 is out of range, so the link gives null.
        assertNull(SvoApiClient.extractLatLngFromGoogleMapsUrl("https://maps.google.com/?q=95.0,106.8"))
    }

    @Test
    fun miniMapFetchesTheTileHoldingThePoint() = runBlocking {
        assertNotNull(SvoApiClient.fetchMiniMapBitmap(-6.2, 106.8, 16, false))
        assertNotNull(SvoApiClient.fetchMiniMapBitmap(0.0, 0.0, 1, true))
        // Tiles are asked for as layer/zoom/x/y. At zoom 16, x = (106.8+180)/360 × 65536 ≈
        // 52210.3, so tile 52210, and the southern latitude gives y 33898; at zoom 1 the point (0,
        // 0) gives x = y = 1.
        assertEquals(listOf("street/16/52210/33898", "satellite/1/1/1"), backend.stub.tiles)
        backend.stub.stop()
        // Once the stub is stopped, a fetch returns null.
        assertNull(SvoApiClient.fetchMiniMapBitmap(-6.2, 106.8, 16, false))
    }
}
