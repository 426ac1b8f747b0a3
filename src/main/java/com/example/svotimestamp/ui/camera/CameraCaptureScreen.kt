/*
 * Composes the camera screen: a top bar of flash, timer, settings, logo, sync and logout buttons;
 * the preview with the live stamp, grid, countdown and last-shot thumbnail laid over it; and a
 * bottom bar with album, upload, shutter and lens switch. The TextureView and its controller are
 * remembered once. The camera is opened by whichever first finds the surface ready: the permission
 * callback, the surface listener, or the lens and resolution effect. A one-second ticker bumps
 * now, which rebuilds the overlay from the config and the telemetry lambda, and shoot() reads that
 * same lambda at capture time. Settings are read only from the config parameter, and the screen's
 * own changes go up through onUpdateConfig.
 */
package com.example.svotimestamp.ui.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaActionSound
import android.view.TextureView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.svotimestamp.R
import com.example.svotimestamp.engine.LiveTelemetry
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.model.StorePreset
import com.example.svotimestamp.model.TimestampConfig
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.network.SvoApiClient
import com.example.svotimestamp.ui.dialogs.AdvancedSettingsDialog
import com.example.svotimestamp.ui.dialogs.TimestampSettingsDialog
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The timer button steps through these in order and wraps: 5 is at index 2, so the next is index
 * 3, which is 10; 10 gives (3 + 1) % 4 = 0, which is 0. A value not in the list gives indexOf -1,
 * so the next tap lands on index 0, which is 0. The advanced dialog offers the same list.
 */
internal val TIMER_STEPS = listOf(0, 2, 5, 10)

/**
 * The camera: live preview with the stamp over it, shutter and the camera's settings.
 */
@Composable
fun CameraCaptureScreen(
    config: TimestampConfig,
    storePresets: List<StorePreset>,
    liveLat: Double,
    liveLng: Double,
    liveAddress: String,
    liveAlt: Double,
    liveSpeed: Double,
    onUpdateConfig: (TimestampConfig) -> Unit,
    onUpdatePresets: (List<StorePreset>) -> Unit,
    onOpenGallery: () -> Unit,
    onOpenBuiltInAlbum: () -> Unit,
    onForceSyncPresets: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One view for the whole composition, so the controller, the AndroidView factory and the
    // surface listener all work on the same surface.
    val textureView = remember { TextureView(context) }
    val controller = remember { Camera2Controller(context, textureView) }
    // Released by the second DisposableEffect when the screen leaves composition.
    val sound = remember { MediaActionSound() }
    // Kept as a MutableState object rather than a delegate, because the object itself is handed to
    // SurfaceTextureCallbacks and is read as isFront.value inside the shutter coroutine.
    val isFront = remember { mutableStateOf(false) }
    // Written by CompassSensorListener; telemetry uses it unless the config sets a custom compass.
    val heading = remember { mutableStateOf(0f) }
    // Only the UI keeps this value; each tap also pushes it to controller.flashState.
    var flash by remember { mutableStateOf(FlashState.OFF) }
    var showStampSettings by remember { mutableStateOf(false) }
    var showAdvanced by remember { mutableStateOf(false) }
    // Any value above zero draws the big number over the preview.
    var countdown by remember { mutableStateOf(0) }
    var thumb by remember { mutableStateOf<Bitmap?>(null) }
    var miniMap by remember { mutableStateOf<Bitmap?>(null) }
    var logo by remember { mutableStateOf<Bitmap?>(null) }
    // Stays zero until the preview box is first laid out, and until then the overlay is null.
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // Used only as a key of the overlay's remember, so each tick redraws the stamp with the new
    // time.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // A custom time runs on from the moment it was set, not from when the screen opened.
    val tickStart = remember(config.customYear, config.customMonth, config.customDay, config.customHour, config.customMinute, config.customSecond) {
        // Changing any of the six custom fields restarts this, so the elapsed offset passed to
        // getEffectiveDate is the milliseconds since the latest edit.
        System.currentTimeMillis()
    }
    // Recomputed on every composition; telemetry copies it and adds the time, compass, altitude,
    // speed and bitmaps.
    val location = stampLocation(config, storePresets, liveLat, liveLng, liveAddress)

    // Hands the config up and also persists it; used by the timer button and the index bump after
    // a shot.
    fun save(c: TimestampConfig) {
        onUpdateConfig(c)
        TimestampPreferences.saveConfig(context, c)
    }

    // Read at call time, so the shutter gets the moment and heading of the shot; its coroutine
    // outlives this composition, so after the countdown it reads the newest of these two.
    val telemetry by rememberUpdatedState {
        // miniMap and logo are whatever has loaded so far, and either can be null if it is
        // switched off or has not arrived yet.
        location.copy(
            date = config.getEffectiveDate(elapsedOffsetMs = System.currentTimeMillis() - tickStart),
            compassDegree = if (config.useCustomCompass) config.customCompassDegree else heading.value,
            altitudeMeters = liveAlt,
            speedKmh = liveSpeed,
            miniMapBitmap = miniMap,
            customLogoBitmap = logo
        )
    }
    // The countdown length comes from the config of the composition that called shoot(), but
    // everything after the countdown reads this, so edits made while counting down still apply.
    val latestConfig by rememberUpdatedState(config)

    // Counts down, plays the sound, captures, stamps and saves on IO, then shows the thumbnail,
    // bumps the index and logs the shot. With timerSeconds 5 it shows 5, 4, 3, 2 and 1 a second
    // apart, then clears; with 0 the loop never runs and capture starts at once.
    fun shoot() {
        scope.launch {
            for (s in config.timerSeconds downTo 1) {
                countdown = s
                delay(1000)
            }
            countdown = 0
            // Shadows the parameter so every step below uses the newest config.
            val config = latestConfig
            if (config.shutterSound) sound.play(MediaActionSound.SHUTTER_CLICK)
            // A null capture ends the shot here: nothing is saved, logged or numbered.
            val raw = controller.capture()
            if (raw == null) {
                Toast.makeText(context, "Kamera belum siap", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Read after the capture so the date and heading are those of the shot, not of the
            // tap.
            val shot = telemetry()
            // Passed into PhotoSaver on the IO thread and read back afterwards for the thumbnail
            // and the log's preview.
            val stamped = AtomicReference<Bitmap?>()
            val file = withContext(Dispatchers.IO) {
                // The saved photo is mirrored only when the front lens is active and the mirror
                // setting is on.
                PhotoSaver(config, context, raw, shot, isFront.value && config.frontCameraMirror, stamped)()
            }
            if (file == null) {
                Toast.makeText(context, "Gagal menyimpan foto", Toast.LENGTH_SHORT).show()
                return@launch
            }
            thumb = stamped.get()
            Toast.makeText(context, "Foto tersimpan: ${file.name}", Toast.LENGTH_SHORT).show()
            // Only a saved photo advances the number, e.g. 7 becomes 8, and save() persists it for
            // the next shot.
            if (config.showIndexNumber) save(config.copy(currentIndexNumber = config.currentIndexNumber + 1))
            // Logged as the studio logs its saves; the client sends it off the main thread.
            SvoApiClient.logTimestampCapture(
                context = context,
                mediaType = "camera",
                timestamp = config.formatTimestamp(shot.date),
                address = shot.addressText,
                lat = shot.latitude,
                lng = shot.longitude,
                customText = config.customText,
                savedFileName = file.name,
                previewBitmap = stamped.get()!!
            )
        }
    }

    // Opens only if the permission is granted and the surface already exists; otherwise the
    // surface listener opens the camera when the surface arrives.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && textureView.isAvailable) controller.openCamera(isFront.value, config.cameraResolutionPref)
    }
    // A cancelled pick gives a null uri and nothing happens.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { QuickLogoUpload(uri, config, onUpdateConfig, context).upload() }
    }

    // Registers the orientation sensor (skipped if the device has none), starts the controller's
    // background thread and asks for the camera permission if it is missing. The returned
    // SensorDisposable is the effect's result, holding the manager, listener and controller for
    // when the screen leaves.
    DisposableEffect(Unit) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val listener = CompassSensorListener(heading)
        @Suppress("DEPRECATION")
        sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        // Started before the permission request below, so the thread is already running if the
        // permission callback opens the camera.
        controller.startBackgroundThread()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
        SensorDisposable(sm, listener, controller)
    }
    DisposableEffect(Unit) { onDispose { sound.release() } }

    // Switching lens or resolution reopens at once; the first open waits for the surface.
    LaunchedEffect(isFront.value, config.cameraResolutionPref) {
        if (textureView.isAvailable) {
            controller.openCamera(isFront.value, config.cameraResolutionPref)
            // After a reopen the transform is set again for the view's current size.
            controller.configureTransform(textureView.width, textureView.height)
        }
    }
    // Cancelled with the composition, so the loop ends when the screen leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    LaunchedEffect(config.customLogoUri) {
        // Reloaded only when the logo uri changes; the load runs on IO and may give null.
        logo = withContext(Dispatchers.IO) { CustomLogoLoader(context, config)() }
    }
    LaunchedEffect(config.showMap, location.latitude, location.longitude, config.mapZoom, config.mapTypeSatellite) {
        // Turning the map off clears the bitmap, and any change of position, zoom or map type
        // fetches a new one.
        miniMap = if (config.showMap) {
            SvoApiClient.fetchMiniMapBitmap(location.latitude, location.longitude, config.mapZoom, config.mapTypeSatellite)
        } else null
    }
    // The live stamp is drawn each second on a clear bitmap the size of the preview, laid over it;
    // drawn during composition, as a render off the main thread each second kept Robolectric (the
    // phone here) from ever going idle.
    val overlay = remember(now, config, viewSize, miniMap, logo, storePresets, liveLat, liveLng, liveAddress, liveAlt, liveSpeed) {
        // With no size yet nothing is drawn. Otherwise each new key allocates a fresh full-size
        // bitmap: a 1080 × 1920 preview at 4 bytes a pixel is about 8.3 MB per tick.
        if (viewSize.width == 0 || viewSize.height == 0) null
        else TimestampRenderer.renderOverlayOntoBitmap(
            context, Bitmap.createBitmap(viewSize.width, viewSize.height, Bitmap.Config.ARGB_8888), config, telemetry()
        )
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(
                Modifier.fillMaxWidth().padding(4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Steps through FlashState in declaration order, and the modulo wraps the last
                // entry back to the first.
                IconButton(onClick = {
                    flash = FlashState.entries[(flash.ordinal + 1) % FlashState.entries.size]
                    controller.flashState = flash
                }, modifier = Modifier.size(40.dp)) {
                    val icon = when (flash) {
                        FlashState.OFF -> R.drawable.ic_action_flash_off
                        FlashState.ON -> R.drawable.ic_action_flash_on
                        FlashState.AUTO -> R.drawable.ic_action_flash_automatic
                        FlashState.TORCH -> R.drawable.ic_action_flash_torch
                    }
                    Image(painterResource(icon), "Flash ${flash.name}", Modifier.size(28.dp))
                }
                // Saved at once, so the chosen timer survives a restart; see TIMER_STEPS for the
                // cycle.
                IconButton(onClick = {
                    save(config.copy(timerSeconds = TIMER_STEPS[(TIMER_STEPS.indexOf(config.timerSeconds) + 1) % TIMER_STEPS.size]))
                }, modifier = Modifier.size(40.dp)) {
                    // else covers 0 and any value outside the steps.
                    val icon = when (config.timerSeconds) {
                        2 -> R.drawable.timer_2
                        5 -> R.drawable.timer_5
                        10 -> R.drawable.timer_10
                        else -> R.drawable.timer_no
                    }
                    Image(painterResource(icon), "Timer ${config.timerSeconds} s", Modifier.size(28.dp))
                }
                IconButton(onClick = { showStampSettings = true }, content = CameraButtonContents.timestampSettingsIcon)
                IconButton(onClick = { showAdvanced = true }, modifier = Modifier.size(40.dp), content = CameraButtonContents.advancedSettingsIcon)
                IconButton(onClick = { logoPicker.launch("image/*") }, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Default.AddPhotoAlternate, "Logo Cepat", tint = Color.White)
                }
                IconButton(onClick = onForceSyncPresets, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Default.Sync, "Sinkron Preset", tint = Color.White)
                }
                IconButton(onClick = onLogout, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.AutoMirrored.Filled.Logout, "Logout", tint = Color.White)
                }
            }
            // weight(1f) gives the preview all the height between the two bars, and its measured
            // size feeds viewSize for the overlay.
            Box(Modifier.weight(1f).fillMaxWidth().onSizeChanged { viewSize = it }) {
                // The listener is renewed with each config, so a later surface opens with the current
                // resolution.
                AndroidView(
                    factory = { textureView },
                    modifier = Modifier.fillMaxSize(),
                    update = { it.surfaceTextureListener = SurfaceTextureCallbacks(controller, config, isFront) }
                )
                overlay?.let {
                    // The bitmap was made at the box's own size, so FillBounds stretches it only
                    // if the box has resized since.
                    Image(it.asImageBitmap(), "Live Stamp", Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                }
                if (config.showGridLines) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Two lines each way at thirds: a 900-pixel width gives vertical lines at
                        // 300 and 600.
                        for (i in 1..2) {
                            val x = size.width * i / 3
                            val y = size.height * i / 3
                            drawLine(Color.White.copy(alpha = 0.5f), Offset(x, 0f), Offset(x, size.height))
                            drawLine(Color.White.copy(alpha = 0.5f), Offset(0f, y), Offset(size.width, y))
                        }
                    }
                }
                // Drawn after the overlay and grid, so the whole preview takes the tap; it runs
                // the same shoot() as the shutter button.
                if (config.touchToCapture) Box(Modifier.fillMaxSize().clickable { shoot() })
                if (countdown > 0) {
                    Text("$countdown", Modifier.align(Alignment.Center), color = Color.White, fontSize = 72.sp)
                }
                // Stays on screen until the next successful shot replaces it.
                thumb?.let {
                    Image(it.asImageBitmap(), "Foto Terakhir", Modifier.align(Alignment.BottomStart).padding(8.dp).size(64.dp))
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onOpenBuiltInAlbum) {
                    Icon(Icons.Default.PhotoLibrary, "Album", tint = Color.White)
                }
                Surface(
                    onClick = onOpenGallery,
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFF0EA5E9),
                    content = CameraButtonContents.uploadButtonContent
                )
                IconButton(onClick = { shoot() }, modifier = Modifier.size(72.dp)) {
                    Image(painterResource(R.drawable.capture), "Ambil Foto", Modifier.size(64.dp))
                }
                // Flipping this retriggers the LaunchedEffect above, which reopens the camera with
                // the other lens.
                IconButton(onClick = { isFront.value = !isFront.value }, content = CameraButtonContents.switchCameraIcon)
            }
        }

        // Drawn last in the outer Box so it sits above both bars. The dialogs save through their
        // own update, so only onUpdateConfig is passed.
        if (showStampSettings) {
            TimestampSettingsDialog(config, storePresets, onUpdateConfig) { showStampSettings = false }
        }
        if (showAdvanced) {
            AdvancedSettingsDialog(config, onUpdateConfig) { showAdvanced = false }
        }
    }
}

/**
 * Where the stamp says it was taken: the custom location first, since a Maps link sets it without
 * clearing the chosen preset; then the selected store preset; else the live fix.
 */
private fun stampLocation(
    config: TimestampConfig,
    presets: List<StorePreset>,
    liveLat: Double,
    liveLng: Double,
    liveAddress: String
): LiveTelemetry {
    // A code that matches no preset leaves preset null.
    val preset = presets.firstOrNull { it.code == config.selectedPresetCode }
    // Order matters: the custom location wins even while a preset is still selected.
    return when {
        config.useCustomLocation -> LiveTelemetry(
            addressText = config.customAddress, storeTitle = config.customStoreName,
            latitude = config.customLat, longitude = config.customLng
        )
        preset != null -> LiveTelemetry(
            addressText = preset.address, storeTitle = preset.name, latitude = preset.lat, longitude = preset.lng
        )
        else -> LiveTelemetry(addressText = liveAddress, latitude = liveLat, longitude = liveLng)
    }
}
