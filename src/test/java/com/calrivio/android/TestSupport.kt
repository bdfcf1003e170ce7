/*
 * Shared test plumbing: starts and stops a RuntimeServer and points the app's endpoint setting at
 * it, signs in as a browser would, fakes permissions and a location, and uses reflection on
 * MainActivity and GLSurfaceView to read the drawn snapshot or run one GL frame. signIn stores its
 * cookie in the app-wide CookieManager, so it must run before the activity or controller makes its
 * first request.
 */
package com.calrivio.android

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrivio.android.model.RuntimeSnapshot
import com.calrivio.android.runtime.RuntimeController
import com.calrivio.android.runtime.RuntimeRepository
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import runtimestub.RuntimeServer

/** The spot that the server's places stand around. */
const val ORIGIN_LAT = 47.3769
const val ORIGIN_LON = 8.5417
const val MEMBER = "ada@example.org"

/** Starts the runtime stand-in and points the app's endpoint setting at it. */
fun startRuntime(): RuntimeServer = RuntimeServer.start().also { System.setProperty("calrivio.runtime", it.baseUrl()) }

/**
 * Accepts null and always clears the endpoint, so a test whose server never started still cleans
 * up.
 */
fun stopRuntime(server: RuntimeServer?) {
    server?.stop()
    System.clearProperty("calrivio.runtime")
}

/** Plays the browser: posts the sign-in form and keeps its cookie, as a WebView would. Returns where it was sent on to. */
fun signIn(server: RuntimeServer, email: String = MEMBER): String? {
    val connection = URL("${server.baseUrl()}/account/login").openConnection() as HttpURLConnection
    // Redirects are not followed so the reply's Location header can be returned.
    connection.instanceFollowRedirects = false
    connection.requestMethod = "POST"
    connection.doOutput = true
    val form = "email=${URLEncoder.encode(email, "UTF-8")}&return_to=${URLEncoder.encode(server.baseUrl(), "UTF-8")}"
    connection.outputStream.use { it.write(form.toByteArray()) }
    // Reading the response code sends the request and waits for the reply.
    connection.responseCode
    // Only name=value is kept, dropping the cookie's attributes; with no Set-Cookie nothing is
    // stored.
    connection.getHeaderField("Set-Cookie")?.let { CookieManager.getInstance().setCookie(server.baseUrl(), it.substringBefore(';')) }
    // Returns null when the reply has no Location.
    return connection.getHeaderField("Location").also { connection.disconnect() }
}

/** Grants the camera and location permissions and gives the device a fix near the places. */
fun grantDevice(latitude: Double = ORIGIN_LAT, longitude: Double = ORIGIN_LON, camera: Boolean = true) {
    val application = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    if (camera) shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }
    shadowOf(application.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
}

/**
 * Returns at once, so callers can poll it inside waitUntil.
 */
fun ComposeTestRule.onAllNodesWithTextExists(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/**
 * Fails after 10 s when the text never appears.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithTextExists(text, substring) }

/** The snapshot that MainActivity draws. */
fun ActivityScenario<MainActivity>.snapshot(): RuntimeSnapshot {
    var current: RuntimeSnapshot? = null
    // onActivity runs the block on the main thread and returns after it, so current is set before
    // it is read.
    onActivity { activity ->
        val field = MainActivity::class.java.getDeclaredField("snapshot\$delegate").apply { isAccessible = true }
        current = (field.get(activity) as androidx.compose.runtime.State<*>).value as RuntimeSnapshot
    }
    return current!!
}

fun <T : View> View.find(type: Class<T>): T? = when {
    // Checks the view itself first, then each child's subtree in order, returning the first match
    // depth-first.
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}

/** Robolectric runs no GL thread: plays it once, calling the field view's renderer. */
fun MainActivity.playGlFrame() {
    val view = window.decorView.find(GLSurfaceView::class.java)!!
    val renderer = view.renderer()
    // Calls run in the order a GL thread makes them, with null for the GL objects.
    renderer.onSurfaceCreated(null, null)
    renderer.onSurfaceChanged(null, view.width, view.height)
    renderer.onDrawFrame(null)
}

fun GLSurfaceView.renderer() =
    GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }.get(this) as GLSurfaceView.Renderer

/** A RuntimeController as MainActivity makes one, with every snapshot it publishes recorded in [seen]. */
fun recordingController(seen: MutableList<RuntimeSnapshot>, executor: ExecutorService = Executors.newSingleThreadExecutor()) =
    RuntimeController(
        ApplicationProvider.getApplicationContext(),
        object : RuntimeController.Listener {
            override fun onRuntimeChanged(snapshot: RuntimeSnapshot) {
                seen += snapshot
            }
        },
        RuntimeRepository(),
        executor,
    )
