/*
 * Hosts a Compose screen that draws the RuntimeSnapshot pushed by RuntimeController and sends user
 * actions back to the controller through method references. The activity also asks for camera and
 * fine-location permissions one after the other. It feeds device coordinates to refreshPois, first
 * from a cached or one-shot fix and then from GPS and network updates that run only between
 * onResume and onPause. The controller is started in onCreate and stopped in onDestroy.
 */
package com.calrivio.android

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.calrivio.android.model.RuntimeSnapshot
import com.calrivio.android.runtime.RuntimeController
import com.calrivio.android.ui.CalrivioRuntimeAppContent

class MainActivity : ComponentActivity(), RuntimeController.Listener {

    /**
     * Compose state, so each assignment in onRuntimeChanged recomposes the content given to
     * setContent.
     */
    private var snapshot by mutableStateOf(RuntimeSnapshot())
    private var hasCameraPermission by mutableStateOf(false)

    private lateinit var runtimeController: RuntimeController
    private lateinit var locationManager: LocationManager

    /**
     * One listener serves both providers, so a single removeUpdates call in stopPoiTracking ends
     * both registrations; every fix goes straight to refreshPois.
     */
    private val poiLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            runtimeController.refreshPois(location.latitude, location.longitude)
        }

        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        runtimeController = RuntimeController(this, this)
        // Fails fast, since every location path below dereferences this field.
        locationManager = getSystemService(LocationManager::class.java) ?: error("LocationManager unavailable")

        // On a grant, this fetches an immediate fix and also starts continuous tracking. The
        // onResume check may already have run while permission was still missing.
        val locationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) {
                requestPoiLocation()
                startPoiTracking()
            }
        }

        // hasCameraPermission is set to the result whether or not it was granted, so a denial is
        // shown to the UI as well.
        val cameraLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            hasCameraPermission = granted
            // The platform takes one permission request at a time, so location is asked only once
            // the camera request has been answered.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        setContent {
            CalrivioRuntimeAppContent(
                snapshot = snapshot,
                hasCameraPermission = hasCameraPermission,
                onFocusSurface = runtimeController::focusSurface,
                onFieldSelected = runtimeController::toggleFieldWorkspace,
                onFieldPlacesRadiusChange = runtimeController::setFieldPlacesRadius,
                onFieldPlacesCategoryChange = runtimeController::setFieldPlacesCategory,
                onCloseWindow = runtimeController::closeMainWindow,
                onOpenPanel = runtimeController::openPanel,
                onOpenAction = runtimeController::openAction,
                onOpenServicePanel = runtimeController::openServicePanel,
                onSignIn = runtimeController::showSignIn,
                onRefreshRuntime = runtimeController::refresh,
                onClosePanel = runtimeController::closePanel,
                onCloseSignIn = runtimeController::closeSignIn,
                onCloseForm = runtimeController::closeForm,
                onSubmitForm = runtimeController::submitForm,
            )
        }

        // Started before any permission check, so the controller runs even when camera or location
        // is refused.
        runtimeController.start()

        // Camera granted and location missing leads to the location request below. Camera missing
        // launches the camera request here, and location waits for its callback. Both granted
        // means only a one-shot fix here, with tracking left to onResume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            hasCameraPermission = true
        } else {
            cameraLauncher.launch(Manifest.permission.CAMERA)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPoiLocation()
        } else if (hasCameraPermission) {
            // Otherwise the camera request is pending and its callback asks for location.
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Replaces the whole snapshot rather than merging it, so the UI always shows the controller's
     * latest full state.
     */
    override fun onRuntimeChanged(snapshot: RuntimeSnapshot) {
        this.snapshot = snapshot
    }

    override fun onDestroy() {
        // Stops the controller before the superclass tears the activity down.
        runtimeController.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Paired with stopPoiTracking in onPause, so updates only arrive while the activity is
            // in the foreground.
            startPoiTracking()
        }
    }

    override fun onPause() {
        stopPoiTracking()
        super.onPause()
    }

    private fun requestPoiLocation() {
        // A cached GPS fix is preferred, and the network fix is used only when GPS has none.
        val lastKnown =
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (lastKnown != null) {
            runtimeController.refreshPois(lastKnown.latitude, lastKnown.longitude)
            // A cached fix is enough, so no fresh request is made.
            return
        }

        // No cached fix: ask once for a fresh GPS location.
        runCatching {
            // runCatching swallows any exception, such as a security or provider error, leaving
            // POIs unrefreshed. The callback runs on the main executor and ignores a null result.
            locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, mainExecutor) { location ->
                if (location != null) {
                    runtimeController.refreshPois(location.latitude, location.longitude)
                }
            }
        }
    }

    /**
     * Each provider gets its own runCatching, so a failure on GPS still lets network updates
     * register. Updates are at most every 2.5 seconds and only after 25 metres of movement,
     * delivered on the main looper.
     */
    private fun startPoiTracking() {
        runCatching {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                2_500L,
                25f,
                poiLocationListener,
                Looper.getMainLooper(),
            )
        }
        runCatching {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                2_500L,
                25f,
                poiLocationListener,
                Looper.getMainLooper(),
            )
        }
    }

    /**
     * Failures here are ignored, so onPause can always call it safely, even if tracking never
     * started.
     */
    private fun stopPoiTracking() {
        runCatching {
            locationManager.removeUpdates(poiLocationListener)
        }
    }
}
