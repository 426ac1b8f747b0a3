package com.example.svotimestamp.network

import android.content.Context
import android.graphics.Bitmap
import com.example.svotimestamp.model.StorePreset

/**
 * The app's backend: sign-in and session, store presets and templates, usage notices, capture logs
 * and map tiles.
 */
object SvoApiClient {
    private const val SESSION_PREFS = "svo_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"

    data class LoginResult(val success: Boolean, val message: String)

    data class SyncResult(val success: Boolean, val message: String, val presets: List<StorePreset> = emptyList())

    private fun session(context: Context) = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)

    fun isLoggedIn(context: Context): Boolean = !session(context).getString(KEY_TOKEN, null).isNullOrBlank()

    fun getLoggedInUserId(context: Context): String = session(context).getString(KEY_USER_ID, "") ?: ""

    fun logout(context: Context) {
        session(context).edit().remove(KEY_TOKEN).remove(KEY_USER_ID).apply()
    }

    suspend fun login(context: Context, userId: String, password: String): LoginResult = TODO("issue 3")

    suspend fun verifySessionAndSyncPresets(context: Context): SyncResult = TODO("issue 3")

    suspend fun sendDataCenterNotification(
        context: Context,
        category: String,
        eventType: String,
        title: String,
        message: String,
        address: String? = null,
        lat: Double = 0.0,
        lng: Double = 0.0,
        allowWithoutSession: Boolean = false
    ): Boolean = TODO("issue 3")

    suspend fun logTimestampCapture(
        context: Context,
        mediaType: String,
        timestamp: String,
        address: String,
        lat: Double,
        lng: Double,
        customText: String,
        savedFileName: String,
        previewBitmap: Bitmap
    ): Boolean = TODO("issue 3")

    fun extractLatLngFromGoogleMapsUrl(url: String): Pair<Double, Double>? = TODO("issue 3")

    suspend fun fetchMiniMapBitmap(lat: Double, lng: Double, zoom: Int, satellite: Boolean): Bitmap? = TODO("issue 3")
}
