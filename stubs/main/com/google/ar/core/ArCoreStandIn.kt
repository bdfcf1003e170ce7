/*
 * Stand-in for ARCore (the device's camera and geospatial tracking), which no registry here serves.
 * Only the members that ArFieldController calls: the install check answers INSTALLED, geospatial
 * mode is supported, camera and Earth track while the device has a last known location (GPS, then
 * network), where the camera stands facing north. Earth.getPose places a latitude/longitude
 * relative to that camera, and Camera gives the view and projection matrices.
 */
package com.google.ar.core

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.opengl.Matrix
import kotlin.math.cos

enum class TrackingState { TRACKING, PAUSED, STOPPED }

class ArCoreApk private constructor() {
    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus = InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance(): ArCoreApk = instance
    }
}

class Config(session: Session) {
    enum class GeospatialMode { DISABLED, ENABLED }

    var geospatialMode: GeospatialMode = GeospatialMode.DISABLED
}

class Session(private val activity: Activity) {
    private var config: Config? = null
    private var resumed = false
    private var aspect = 1f

    val earth: Earth?
        get() = if (config?.geospatialMode == Config.GeospatialMode.ENABLED) Earth(deviceLocation()) else null

    fun isGeospatialModeSupported(mode: Config.GeospatialMode): Boolean = true

    fun configure(config: Config) {
        this.config = config
    }

    fun setCameraTextureName(textureId: Int) = Unit

    fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {
        if (width > 0 && height > 0) aspect = width.toFloat() / height
    }

    fun resume() {
        resumed = true
    }

    fun pause() {
        resumed = false
    }

    fun close() {
        resumed = false
    }

    fun update(): Frame = Frame(Camera(if (resumed) TrackingState.TRACKING else TrackingState.PAUSED, aspect))

    private fun deviceLocation(): Location? = runCatching {
        val manager = activity.getSystemService(LocationManager::class.java)!!
        manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    }.getOrNull()
}

class Frame(val camera: Camera)

/** The camera stands at the origin facing north (-z), so its view matrix is the identity. */
class Camera(val trackingState: TrackingState, private val aspect: Float) {
    fun getViewMatrix(matrix: FloatArray, offset: Int) = Matrix.setIdentityM(matrix, offset)

    fun getProjectionMatrix(matrix: FloatArray, offset: Int, near: Float, far: Float) =
        Matrix.perspectiveM(matrix, offset, 60f, aspect, near, far)
}

class GeospatialPose(val latitude: Double, val longitude: Double, val altitude: Double)

class Earth(private val location: Location?) {
    enum class EarthState { ENABLED }

    val earthState: EarthState = EarthState.ENABLED
    val trackingState: TrackingState = if (location != null) TrackingState.TRACKING else TrackingState.PAUSED
    val cameraGeospatialPose: GeospatialPose
        get() = GeospatialPose(location!!.latitude, location.longitude, location.altitude)

    /** x east, y up, z south of the camera, in metres. */
    fun getPose(latitude: Double, longitude: Double, altitude: Double, qx: Float, qy: Float, qz: Float, qw: Float): Pose {
        val camera = cameraGeospatialPose
        val east = (longitude - camera.longitude) * 111_320.0 * cos(Math.toRadians(camera.latitude))
        val north = (latitude - camera.latitude) * 111_132.0
        return Pose(floatArrayOf(east.toFloat(), (altitude - camera.altitude).toFloat(), -north.toFloat()), floatArrayOf(qx, qy, qz, qw))
    }
}

class Pose(private val translation: FloatArray, private val rotation: FloatArray) {
    /** The column-major matrix of the rotation quaternion, then the translation. */
    fun toMatrix(matrix: FloatArray, offset: Int) {
        val (x, y, z, w) = rotation
        val columns = floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
            translation[0], translation[1], translation[2], 1f,
        )
        columns.copyInto(matrix, offset)
    }
}
