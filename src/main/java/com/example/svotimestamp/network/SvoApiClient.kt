/*
 * Talks JSON over HTTP to one backend and keeps the session in private shared preferences. login
 * stores the returned token and user id, then the preset and template lists. The session check,
 * notices and capture logs send that token as a bearer header and do not run without it, except a
 * notice sent with allowWithoutSession. Every network call runs on the IO dispatcher and reports
 * failure through its result instead of throwing connection errors. Reading coordinates from a map
 * link and fetching one marked map tile need no session.
 */
package com.example.svotimestamp.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import com.example.svotimestamp.model.StorePreset
import com.example.svotimestamp.model.TimestampPreferences
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's backend: sign-in and session, store presets and templates, usage notices, capture logs
 * and map tiles.
 */
object SvoApiClient {
    private const val SESSION_PREFS = "svo_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"

    // Both addresses are read on every call, so a run or a test can point the app at another server
    // (the stand-in in stubs/) without a rebuild. The tile address names its {layer}, {z}, {x}, {y}.
    private fun baseUrl(): String = System.getProperty("svo.api.baseUrl", "http://localhost:8787/api").trimEnd('/')

    private fun tileUrl(): String = System.getProperty("svo.tiles.url", "http://localhost:8787/tiles/{layer}/{z}/{x}/{y}.png")

    /**
     * A body that is not a JSON object, such as an empty error body, reads as an empty object, so
     * optX lookups fall back to their defaults.
     */
    private class HttpReply(val code: Int, val body: String) {
        val json: JSONObject get() = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
        val ok: Boolean get() = code in 200..299
    }

    data class LoginResult(val success: Boolean, val message: String)

    data class SyncResult(val success: Boolean, val message: String, val presets: List<StorePreset> = emptyList())

    private fun session(context: Context) = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)

    /**
     * Only checks for a stored token; the server is not asked.
     */
    fun isLoggedIn(context: Context): Boolean = !session(context).getString(KEY_TOKEN, null).isNullOrBlank()

    fun getLoggedInUserId(context: Context): String = session(context).getString(KEY_USER_ID, "") ?: ""

    /**
     * Only the session keys go; stored presets and templates remain.
     */
    fun logout(context: Context) {
        session(context).edit().remove(KEY_TOKEN).remove(KEY_USER_ID).apply()
    }

    // Throws IOException when the server cannot be reached; an HTTP error status is a reply.
    private fun request(method: String, path: String, token: String?, body: JSONObject?): HttpReply {
        val conn = URL(baseUrl() + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // A 4xx or 5xx body comes from the error stream, and a missing stream gives an empty
            // body; each call opens its own connection and disconnects it.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            return HttpReply(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A blank stored token counts as none.
     */
    private fun token(context: Context): String? = session(context).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    // Elements that are not objects are skipped; the rest are read as the preferences read them.
    private fun objectsOf(arr: JSONArray?): JSONArray =
        JSONArray((0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) })

    // An empty list from the backend is not stored: the preferences would reload it as the built-in
    // defaults anyway, and the lists already stored are worth more than those.
    private fun storeLists(context: Context, json: JSONObject): List<StorePreset> {
        // A missing array yields an empty list, which is then not saved; only the presets are
        // returned, the templates are saved without being reported.
        val presets = TimestampPreferences.storePresetsFromJson(objectsOf(json.optJSONArray("presets")))
        val templates = TimestampPreferences.watermarkTemplatesFromJson(objectsOf(json.optJSONArray("templates")))
        if (presets.isNotEmpty()) TimestampPreferences.saveStorePresets(context, presets)
        if (templates.isNotEmpty()) TimestampPreferences.saveWatermarkTemplates(context, templates)
        return presets
    }

    suspend fun login(context: Context, userId: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        try {
            val reply = request("POST", "/login", null, JSONObject().put("user_id", userId).put("password", password))
            val json = reply.json
            val token = json.optString("token")
            // Success needs a 2xx status, a success flag that is not false (a missing one counts
            // as true) and a non-blank token; otherwise nothing is stored and the message falls
            // back to the status code, such as HTTP 500.
            if (reply.ok && json.optBoolean("success", true) && token.isNotBlank()) {
                session(context).edit()
                    .putString(KEY_TOKEN, token)
                    .putString(KEY_USER_ID, json.optString("user_id", userId).ifBlank { userId })
                    .commit()
                storeLists(context, json)
                LoginResult(true, json.optString("message", "Login berhasil"))
            } else {
                LoginResult(false, json.optString("message").ifBlank { "Login gagal (HTTP ${reply.code})" })
            }
        } catch (e: IOException) {
            LoginResult(false, "Tidak dapat terhubung ke server")
        }
    }

    suspend fun verifySessionAndSyncPresets(context: Context): SyncResult = withContext(Dispatchers.IO) {
        // With no token no request is sent.
        val token = token(context) ?: return@withContext SyncResult(false, "Belum login")
        try {
            val reply = request("GET", "/session", token, null)
            val json = reply.json
            // A 401 or 403, or a 2xx reply whose success flag is false, ends the session; any
            // other non-2xx status keeps it and reports the code; a 2xx reply refreshes the stored
            // lists.
            if (reply.code == 401 || reply.code == 403 || (reply.ok && !json.optBoolean("success", true))) {
                // The backend refused this session: dropping it sends the app back to login.
                logout(context)
                SyncResult(false, json.optString("message").ifBlank { "Sesi berakhir, silakan login kembali" })
            } else if (!reply.ok) {
                SyncResult(false, "Server bermasalah (HTTP ${reply.code})")
            } else {
                SyncResult(true, json.optString("message", "Sesi valid"), storeLists(context, json))
            }
        } catch (e: IOException) {
            // Offline is not a refusal: the session stays so the user can keep working.
            SyncResult(false, "Tidak ada koneksi ke server")
        }
    }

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
    ): Boolean = withContext(Dispatchers.IO) {
        // The logout notice goes out after the session is cleared, hence the flag; every other
        // notice needs a session.
        val token = token(context)
        // Without a session the user id sent is empty and no Authorization header is set.
        if (token == null && !allowWithoutSession) return@withContext false
        try {
            // A missing address is sent as JSON null, and lat and lng default to 0.0. A
            // JSONException, such as from a NaN coordinate, returns false like a network failure;
            // true needs a 2xx reply.
            val body = JSONObject()
                .put("user_id", getLoggedInUserId(context))
                .put("category", category)
                .put("event_type", eventType)
                .put("title", title)
                .put("message", message)
                .put("address", address ?: JSONObject.NULL)
                .put("lat", lat)
                .put("lng", lng)
            request("POST", "/notifications", token, body).ok
        } catch (e: IOException) {
            false
        } catch (e: JSONException) {
            false
        }
    }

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
    ): Boolean = withContext(Dispatchers.IO) {
        // Without a session nothing is sent and the result is false.
        val token = token(context) ?: return@withContext false
        try {
            // A small preview is enough for the record and keeps the request light.
            val scale = minOf(1f, 480f / maxOf(previewBitmap.width, previewBitmap.height, 1))
            val small = Bitmap.createScaledBitmap(
                previewBitmap,
                maxOf(1, (previewBitmap.width * scale).toInt()),
                maxOf(1, (previewBitmap.height * scale).toInt()),
                true
            )
            val jpeg = ByteArrayOutputStream().use { out ->
                small.compress(Bitmap.CompressFormat.JPEG, 70, out)
                out.toByteArray()
            }
            val body = JSONObject()
                .put("user_id", getLoggedInUserId(context))
                .put("media_type", mediaType)
                .put("timestamp", timestamp)
                .put("address", address)
                .put("lat", lat)
                .put("lng", lng)
                .put("custom_text", customText)
                .put("saved_file_name", savedFileName)
                .put("preview_jpeg", Base64.encodeToString(jpeg, Base64.NO_WRAP))
            request("POST", "/capture-logs", token, body).ok
        } catch (e: IOException) {
            false
        } catch (e: JSONException) {
            false
        }
    }

    /**
     * A signed decimal with an optional fraction; each pattern captures latitude, then longitude.
     */
    private const val NUM = "(-?\\d+(?:\\.\\d+)?)"

    // The place pin (!3d!4d) is the point itself, a query names it, and @ is only the view's
    // centre, so they are tried in that order.
    private val linkPatterns = listOf(
        Regex("!3d$NUM!4d$NUM"),
        Regex("[?&](?:q|query|ll)=$NUM\\s*,\\s*$NUM"),
        Regex("@$NUM,$NUM")
    )

    /**
     * Percent escapes are decoded first, so an encoded comma still matches; text that fails to
     * decode is searched as is. Every match of a pattern is tried, and one out of range is
     * skipped: a link ending "@-6.2,106.8,15z" gives (-6.2, 106.8). Null when nothing in range is
     * found.
     */
    fun extractLatLngFromGoogleMapsUrl(url: String): Pair<Double, Double>? {
        val text = try { URLDecoder.decode(url.trim(), "UTF-8") } catch (e: Exception) { url.trim() }
        for (pattern in linkPatterns) {
            for (m in pattern.findAll(text)) {
                val lat = m.groupValues[1].toDouble()
                val lng = m.groupValues[2].toDouble()
                if (lat in -90.0..90.0 && lng in -180.0..180.0) return Pair(lat, lng)
            }
        }
        return null
    }

    suspend fun fetchMiniMapBitmap(lat: Double, lng: Double, zoom: Int, satellite: Boolean): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // Web-Mercator: the world is 2^zoom tiles a side; the fractions place the point in its tile.
            val n = 1 shl zoom
            // At zoom 10, longitude 106.8 gives fx = 286.8 / 360 * 1024, about 815.8: tile column
            // 815, the point 0.8 across it. Latitude 0 gives fy 512, the top edge of row 512.
            val fx = (lng + 180.0) / 360.0 * n
            val latRad = Math.toRadians(lat)
            val fy = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n
            // Clamping keeps the index on the grid near the poles, where fy runs past it.
            val x = floor(fx).toInt().coerceIn(0, n - 1)
            val y = floor(fy).toInt().coerceIn(0, n - 1)
            val url = tileUrl()
                .replace("{layer}", if (satellite) "satellite" else "street")
                .replace("{z}", zoom.toString())
                .replace("{x}", x.toString())
                .replace("{y}", y.toString())
            val conn = URL(url).openConnection() as HttpURLConnection
            val tile = try {
                conn.connectTimeout = 8000
                conn.readTimeout = 15000
                // Any non-2xx status gives null; finally still disconnects.
                if (conn.responseCode !in 200..299) return@withContext null
                conn.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                conn.disconnect()
            }
            if (tile == null) return@withContext null
            // A decoded tile is immutable, so the marker goes on a mutable ARGB copy.
            val marked = tile.copy(Bitmap.Config.ARGB_8888, true)
            val px = ((fx - x) * marked.width).toFloat()
            val py = ((fy - y) * marked.height).toFloat()
            val canvas = Canvas(marked)
            // The marker scales with the tile: a 256 px tile gets a white disc of about 11 px
            // radius with a red centre at 70 percent of that.
            val r = marked.width / 28f + 2f
            canvas.drawCircle(px, py, r, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            canvas.drawCircle(px, py, r * 0.7f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED })
            marked
        } catch (e: IOException) {
            null
        }
    }
}
