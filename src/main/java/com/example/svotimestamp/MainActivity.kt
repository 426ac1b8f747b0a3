/*
 * Runs a single activity whose Compose root chooses one of four screens from a state value and
 * holds the state those screens share: login status, stamp configuration, store presets, photo
 * URIs preselected for the studio, and the latest location readings. Location fixes go from the
 * platform LocationManager through one listener into Compose state, and a coroutine
 * reverse-geocodes each fix into an address. The activity gives the composable a hook for
 * requesting location permission and calls the composable's registration routine again once the
 * user grants it. Each change of login state starts a session check that can send the user back to
 * login or replace the presets.
 */
package com.example.svotimestamp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.model.defaultStorePresets
import com.example.svotimestamp.network.SvoApiClient
import com.example.svotimestamp.ui.camera.CameraCaptureScreen
import com.example.svotimestamp.ui.customstamp.CustomGalleryStampScreen
import com.example.svotimestamp.ui.gallery.BuiltInAlbumScreen
import com.example.svotimestamp.ui.login.LoginScreen
import com.example.svotimestamp.ui.map.reverseGeocodeAddress
import kotlinx.coroutines.launch

/**
 * Reads an incoming image share and connects runtime permission requests to the composable, which
 * cannot launch them itself.
 */
class MainActivity : ComponentActivity() {
    // Set by SvoTimestampApp; run again once the user grants a location permission.
    private var locationStart: (() -> Unit)? = null

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. Granting either fine or coarse location is enough to rerun
     * the stored start routine; denying both does nothing.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.any { it }) locationStart?.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An image shared from another app (ACTION_SEND image/*) opens straight in the studio.
        val sharedUri = if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("image/") == true) {
            // Yields null when the share carries no stream extra, so the app then starts as if
            // launched normally.
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        } else null
        setContent {
            SvoTimestampApp(
                initialSharedUri = sharedUri,
                onRequestLocationStart = { start ->
                    locationStart = start
                    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        .any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
                    if (!granted) {
                        // Runs only when neither permission is held; if one already is, the
                        // composable has already registered updates itself before handing over the
                        // routine.
                        locationPermissionLauncher.launch(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        )
                    }
                }
            )
        }
    }
}

/**
 * Compose root of the app; every screen switch is a write to currentScreen, and all shared values
 * live here so they survive moving between screens.
 */
@Composable
fun SvoTimestampApp(
    initialSharedUri: Uri? = null,
    onRequestLocationStart: ((() -> Unit) -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Login & Navigation States
    var isLoggedIn by remember { mutableStateOf(SvoApiClient.isLoggedIn(context)) }
    // Computed once per composition; a shared image with no login still opens LOGIN, and the URI
    // stays in studioPreselectedUris so a successful login can go on to the studio.
    var currentScreen by remember {
        mutableStateOf(
            if (!isLoggedIn) AppScreen.LOGIN
            else if (initialSharedUri != null) AppScreen.CUSTOM_STAMP_STUDIO
            else AppScreen.CAMERA
        )
    }

    // Timestamp Configurations Preferences
    var config by remember { mutableStateOf(TimestampPreferences.loadConfig(context)) }
    var storePresets by remember { mutableStateOf(TimestampPreferences.loadStorePresets(context)) }
    var studioPreselectedUris by remember { mutableStateOf(if (initialSharedUri != null) listOf(initialSharedUri) else emptyList()) }

    // Shared Live Tracking States for location synchronization across screens
    var liveLat by remember { mutableStateOf(defaultStorePresets[0].lat) }
    var liveLng by remember { mutableStateOf(defaultStorePresets[0].lng) }
    var liveAlt by remember { mutableStateOf(18.5) }
    var liveSpeed by remember { mutableStateOf(0.0) }
    var liveAddress by remember { mutableStateOf(defaultStorePresets[0].address) }

    // Register GPS Location Listener inside root composable
    DisposableEffect(Unit) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationListener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                liveLat = loc.latitude
                liveLng = loc.longitude
                if (loc.hasAltitude()) liveAlt = loc.altitude
                // Location speed is in metres per second; multiplying by 3.6 gives km/h, for
                // example 10 m/s becomes 36.0 km/h. Altitude and speed keep their previous values
                // when a fix lacks them.
                if (loc.hasSpeed()) liveSpeed = loc.speed * 3.6
                // Geocoding runs in the composition's scope instead of on the listener callback; a
                // blank result leaves the previous address in place.
                scope.launch {
                    val address = reverseGeocodeAddress(context, loc.latitude, loc.longitude)
                    if (address.isNotBlank()) liveAddress = address
                }
            }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        // Attempt registration of tracking updates (called before or after runtime permission granted)
        fun registerUpdates() {
            val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            
            if (hasFine || hasCoarse) {
                try {
                    // A cached GPS fix is preferred, with the network provider as fallback; both
                    // can be null when no provider has a fix yet, and then the coordinates stay as
                    // they are.
                    val lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (lastKnown != null) {
                        liveLat = lastKnown.latitude
                        liveLng = lastKnown.longitude
                        scope.launch {
                            val address = reverseGeocodeAddress(context, lastKnown.latitude, lastKnown.longitude)
                            if (address.isNotBlank()) liveAddress = address
                        }
                    }
                    // Only providers enabled at the moment of the call are registered, each with a
                    // 4000 ms minimum interval and 2 m minimum distance; both feed the same
                    // listener, so the most recent fix from either provider wins.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000L, 2f, locationListener)
                    }
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000L, 2f, locationListener)
                    }
                } catch (e: Exception) {}
            }
        }

        registerUpdates()
        // Hands registerUpdates to the activity, which stores it and asks for permission if
        // needed, so tracking starts without recomposing once the user grants access.
        onRequestLocationStart?.invoke {
            registerUpdates()
        }

        onDispose {
            try {
                // Removes the listener from every provider it was registered with.
                locationManager.removeUpdates(locationListener)
            } catch (e: Exception) {}
        }
    }
    
    // Silent background check: verify session & sync store presets whenever the login state changes
    LaunchedEffect(isLoggedIn) {
        // Relaunched each time isLoggedIn changes; a change to false starts no network work.
        if (isLoggedIn) {
            val result = SvoApiClient.verifySessionAndSyncPresets(context)
            // The user is logged out only when the sync fails and the stored session is also gone;
            // a failure that leaves the stored session in place keeps the current screen and
            // presets.
            if (!result.success && !SvoApiClient.isLoggedIn(context)) {
                // Session is no longer valid: return to login
                Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                isLoggedIn = false
                currentScreen = AppScreen.LOGIN
            } else if (result.presets.isNotEmpty()) {
                // Refresh dynamic branches list
                storePresets = result.presets
            }
        }
    }

    // Exactly one screen is composed at a time; leaving a branch disposes that screen's own state,
    // while the values above persist.
    when (currentScreen) {
        AppScreen.LOGIN -> {
            // Setting isLoggedIn to true also relaunches the session check above, which may
            // replace the presets just loaded from preferences.
            LoginScreen(onLoginSuccess = {
                isLoggedIn = true
                storePresets = TimestampPreferences.loadStorePresets(context)
                currentScreen = if (studioPreselectedUris.isNotEmpty()) AppScreen.CUSTOM_STAMP_STUDIO else AppScreen.CAMERA
            })
        }
        AppScreen.CAMERA -> {
            CameraCaptureScreen(
                config = config,
                storePresets = storePresets,
                liveLat = liveLat,
                liveLng = liveLng,
                liveAddress = liveAddress,
                liveAlt = liveAlt,
                liveSpeed = liveSpeed,
                onUpdateConfig = { config = it },
                onUpdatePresets = { storePresets = it },
                onOpenGallery = {
                    studioPreselectedUris = emptyList()
                    currentScreen = AppScreen.CUSTOM_STAMP_STUDIO
                    scope.launch {
                        // The screen switch happens before this coroutine runs, so the usage
                        // notification is sent in the background after navigation.
                        val userId = SvoApiClient.getLoggedInUserId(context)
                        val detail = "User $userId membuka fitur Upload & Timpa Timestamp Kustom"
                        SvoApiClient.sendDataCenterNotification(context, "USAGE", "OPEN_CUSTOM_STUDIO", "Buka Studio Upload & Timestamp Kustom", detail, liveAddress, liveLat, liveLng)
                    }
                },
                onOpenBuiltInAlbum = {
                    currentScreen = AppScreen.ALBUM
                    scope.launch {
                        val userId = SvoApiClient.getLoggedInUserId(context)
                        val detail = "User $userId membuka Album SVO Timestamp"
                        SvoApiClient.sendDataCenterNotification(context, "USAGE", "OPEN_BUILT_IN_ALBUM", "Buka Galeri Internal SVO Timestamp", detail, liveAddress, liveLat, liveLng)
                    }
                },
                onForceSyncPresets = {
                    scope.launch {
                        // Ignores result.success; an empty preset list keeps the current presets
                        // and shows no toast.
                        val result = SvoApiClient.verifySessionAndSyncPresets(context)
                        if (result.presets.isNotEmpty()) {
                            storePresets = result.presets
                            Toast.makeText(context, "Preset lokasi disinkronkan (${result.presets.size} cabang)", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                onLogout = {
                    val lastUser = SvoApiClient.getLoggedInUserId(context)
                    scope.launch {
                        val title = "Logout Aplikasi: $lastUser"
                        val detail = "User $lastUser keluar dari sesi SVO Timestamp"
                        // This notification carries no address and 0.0 coordinates instead of the
                        // live location, plus a trailing true flag.
                        SvoApiClient.sendDataCenterNotification(context, "USAGE", "USER_LOGOUT", title, detail, null, 0.0, 0.0, true)
                    }
                    SvoApiClient.logout(context)
                    isLoggedIn = false
                    currentScreen = AppScreen.LOGIN
                }
            )
        }
        AppScreen.CUSTOM_STAMP_STUDIO -> {
            // The studio receives the config only as a starting value; edits come back through
            // onConfigUpdated so the camera screen sees them too.
            CustomGalleryStampScreen(
                initialConfig = config,
                storePresets = storePresets,
                initialPhotoUris = studioPreselectedUris,
                liveLat = liveLat,
                liveLng = liveLng,
                liveAddress = liveAddress,
                onConfigUpdated = { config = it },
                onBackToCamera = { currentScreen = AppScreen.CAMERA },
                onOpenAlbum = { currentScreen = AppScreen.ALBUM }
            )
        }
        AppScreen.ALBUM -> {
            BuiltInAlbumScreen(
                onBack = { currentScreen = AppScreen.CAMERA },
                onImportExternalToStudio = { uri ->
                    studioPreselectedUris = if (uri != null) listOf(uri) else emptyList()
                    currentScreen = AppScreen.CUSTOM_STAMP_STUDIO
                }
            )
        }
    }
}
