/*
 * Runs an ARCore geospatial session as a GLSurfaceView renderer: it draws the camera feed and
 * turns field objects that have coordinates into on-screen pixel markers. The host drives resume,
 * pause and close, and resume creates, checks and configures the session on demand. Each GL frame
 * updates the session, draws the background, projects the latest list passed to updatePois, and
 * reports a status with markers through onStateChanged. The session and surfaceReady are shared
 * between the host's calls and the GL thread.
 */
package com.calrivio.android.ui

import android.app.Activity
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.calrivio.android.model.FieldObject
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.Earth
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.roundToInt

/**
 * Checked for blankness before any install request or session is made.
 */
private const val ARCORE_API_KEY = "YOUR_ARCORE_API_KEY"

internal class ArFieldController(
    private val activity: Activity,
    private val onStateChanged: (ArFieldState) -> Unit
) : GLSurfaceView.Renderer {
    /**
     * Written by updatePois from any thread and read once per frame on the GL thread, so each
     * frame projects one whole list without locking.
     */
    private val poiRef = AtomicReference<List<FieldObject>>(emptyList())
    private val mainHandler = Handler(Looper.getMainLooper())
    private val backgroundRenderer = ArBackgroundRenderer()
    /**
     * Read on the GL thread every frame, while resume and close set it from the host side.
     */
    @Volatile
    private var session: Session? = null
    private var resumed = false
    private var surfaceReady = false
    /**
     * Becomes true after an install prompt, so the next requestInstall passes false and does not
     * prompt the user again.
     */
    private var installRequested = false
    private var viewportWidth = 0
    private var viewportHeight = 0

    fun updatePois(pois: List<FieldObject>) {
        poiRef.set(pois)
    }

    fun resume() {
        resumed = true
        ensureSession()
        // runCatching swallows a failing resume, so the shown status stays whatever ensureSession
        // last published.
        session?.let { runCatching { it.resume() } }
    }

    fun pause() {
        // Stops ensureSession from creating a session until resume is called again.
        resumed = false
        session?.pause()
    }

    fun close() {
        // Each step is wrapped on its own, so a failing pause still lets close run and session is
        // still cleared.
        runCatching { session?.pause() }
        runCatching { session?.close() }
        // With no session, onDrawFrame returns at once and the next resume builds a fresh session.
        session = null
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        backgroundRenderer.createOnGlThread()
        // If the session does not exist yet, ensureSession sets the texture itself once
        // surfaceReady is true; the lock keeps the two checks from passing each other.
        synchronized(this) {
            surfaceReady = true
            session?.let { activeSession ->
                runCatching { activeSession.setCameraTextureName(backgroundRenderer.textureId()) }
            }
        }
        publishState("ARCore surface ready.", emptyList())
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // Kept for onDrawFrame, which skips frames until these are positive and reapplies them
        // every frame.
        viewportWidth = width
        viewportHeight = height
        GLES20.glViewport(0, 0, width, height)
        session?.let { activeSession ->
            runCatching { activeSession.setDisplayGeometry(currentDisplayRotation(), width, height) }
        }
    }

    override fun onDrawFrame(gl: GL10?) {
        val activeSession = session ?: return
        if (viewportWidth <= 0 || viewportHeight <= 0) return

        try {
            // Reapplied every frame so a display rotation reaches ARCore without a new surface
            // callback.
            activeSession.setDisplayGeometry(currentDisplayRotation(), viewportWidth, viewportHeight)
            val frame = activeSession.update()
            backgroundRenderer.draw(frame)

            val camera = frame.camera
            val earth = activeSession.earth
            // Markers are produced only while both the device camera and Earth are tracking;
            // otherwise an empty list clears the overlay.
            val markers = if (
                camera.trackingState == TrackingState.TRACKING &&
                earth != null &&
                earth.trackingState == TrackingState.TRACKING
            ) {
                projectMarkers(
                    earth = earth,
                    camera = camera,
                    pois = poiRef.get(),
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight
                )
            } else {
                emptyList()
            }
            // The first failing check wins, e.g. a tracking camera with Earth not ENABLED reports
            // that Earth state.
            val status = when {
                camera.trackingState != TrackingState.TRACKING -> "Camera tracking unavailable."
                earth == null -> "Geospatial Earth unavailable."
                earth.earthState != Earth.EarthState.ENABLED -> "Geospatial Earth state: ${earth.earthState}"
                earth.trackingState != TrackingState.TRACKING -> "Waiting for geospatial tracking."
                else -> "ARCore geospatial field."
            }
            publishState(status, markers)
        } catch (error: Exception) {
            val message = error.message?.takeIf { it.isNotBlank() } ?: "ARCore field unavailable."
            publishState(message, emptyList())
        }
    }

    private fun ensureSession() {
        // Runs only while resumed and with no session yet, so repeated resume calls reuse the
        // existing session.
        if (session != null || !resumed) return
        try {
            val apiKey = ARCORE_API_KEY
            if (apiKey.isBlank()) {
                publishState("Missing ARCore API key.", emptyList())
                return
            }

            // If the user declines the install, requestInstall throws, and the catch below
            // publishes that message.
            when (ArCoreApk.getInstance().requestInstall(activity, !installRequested)) {
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    installRequested = true
                    publishState("Install Google Play Services for AR to use the field.", emptyList())
                    return
                }
                ArCoreApk.InstallStatus.INSTALLED -> Unit
            }

            // Cleared so a later missing install can prompt again.
            installRequested = false
            val newSession = Session(activity)
            if (!newSession.isGeospatialModeSupported(Config.GeospatialMode.ENABLED)) {
                publishState("Geospatial AR is not supported on this device.", emptyList())
                // session stays null here, so the next resume repeats the whole check.
                runCatching { newSession.close() }
                return
            }

            val config = Config(newSession).apply {
                geospatialMode = Config.GeospatialMode.ENABLED
            }
            newSession.configure(config)
            // session is assigned only after the texture is set and the session is resumed, so the
            // GL thread never sees a half-ready session.
            synchronized(this) {
                if (surfaceReady) {
                    newSession.setCameraTextureName(backgroundRenderer.textureId())
                }
                newSession.resume()
                session = newSession
            }
            publishState("ARCore geospatial field ready.", emptyList())
        } catch (error: Exception) {
            val message = error.message?.takeIf { it.isNotBlank() } ?: "ARCore session unavailable."
            publishState(message, emptyList())
        }
    }

    private fun projectMarkers(
        earth: Earth,
        camera: Camera,
        pois: List<FieldObject>,
        viewportWidth: Int,
        viewportHeight: Int
    ): List<ProjectedFieldObject> {
        // Every object is placed at the camera's own altitude, so markers sit near eye level
        // whatever the object's real height.
        val cameraAltitude = earth.cameraGeospatialPose.altitude
        val view = FloatArray(16)
        val projection = FloatArray(16)
        camera.getViewMatrix(view, 0)
        camera.getProjectionMatrix(projection, 0, ArNearPlaneMeters, ArFarPlaneMeters)

        return pois.mapNotNull { poi ->
            val latitude = poi.latitude ?: return@mapNotNull null
            val longitude = poi.longitude ?: return@mapNotNull null
            // getPose can throw, for instance when tracking is lost mid-frame, and such objects
            // are skipped rather than ending the frame.
            val pose = runCatching {
                earth.getPose(latitude, longitude, cameraAltitude, 0f, 0f, 0f, 1f)
            }.getOrNull() ?: return@mapNotNull null

            val model = FloatArray(16)
            pose.toMatrix(model, 0)
            val modelView = FloatArray(16)
            Matrix.multiplyMM(modelView, 0, view, 0, model, 0)
            val modelViewProjection = FloatArray(16)
            Matrix.multiplyMM(modelViewProjection, 0, projection, 0, modelView, 0)

            val clip = FloatArray(4)
            Matrix.multiplyMV(clip, 0, modelViewProjection, 0, floatArrayOf(0f, 0f, 0f, 1f), 0)
            val w = clip[3]
            // A non-positive w means the point is behind the camera.
            if (w <= 0f) return@mapNotNull null

            val ndcX = clip[0] / w
            val ndcY = clip[1] / w
            val ndcZ = clip[2] / w
            // Points outside the view frustum are dropped, including any beyond the far plane.
            if (ndcX !in -1f..1f || ndcY !in -1f..1f || ndcZ !in -1f..1f) return@mapNotNull null

            // For example, ndcX 0.5 on a 1080 px width gives x 810, and ndcY 0.5 on a 1920 px
            // height gives y 480 because screen y grows downward.
            ProjectedFieldObject(
                fieldObject = poi,
                xPx = ((ndcX + 1f) * 0.5f * viewportWidth).roundToInt(),
                yPx = ((1f - ndcY) * 0.5f * viewportHeight).roundToInt()
            )
        }.sortedBy { it.fieldObject.distanceMeters ?: Double.MAX_VALUE }
    }

    private fun publishState(status: String, markers: List<ProjectedFieldObject>) {
        // Posting keeps every onStateChanged call on the main thread in posting order, whether it
        // comes from the GL thread or the host.
        mainHandler.post {
            onStateChanged(ArFieldState(status = status, markers = markers))
        }
    }

    /**
     * Falls back to natural orientation when the activity has no display.
     */
    private fun currentDisplayRotation(): Int = activity.display?.rotation ?: Surface.ROTATION_0
}
