/*
 * Grants device permissions and a location fix, signs in and launches MainActivity, then waits
 * until the runtime has left CONNECTING and the centre surface is no longer loading before
 * reporting.
 */
package com.calrivio.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivio.android.model.RuntimeStatus
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the app as its user would, with Robolectric as the host, against the
 * runtime stand-in on loopback; prints the settled status and writes target/app-start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // try/finally stops the server and clears the endpoint even if the wait times out.
        val server = startRuntime()
        try {
            grantDevice()
            signIn(server)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitUntil(20_000) {
                    val snapshot = scenario.snapshot()
                    // != true also treats a null centre message as settled.
                    snapshot.status != RuntimeStatus.CONNECTING && snapshot.centerSurfaceMessage?.startsWith("Loading") != true
                }
                // Waiting for idle lets the last snapshot finish drawing before it is read and
                // captured.
                compose.waitForIdle()
                val snapshot = scenario.snapshot()
                println("Runtime status: ${snapshot.status}")
                println("Runtime message: ${snapshot.message}")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap matches the decor view, sized by the 411dp × 891dp xhdpi
                    // qualifiers; native graphics mode makes draw produce real pixels.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screen: target/app-start.png")
            }
        } finally {
            stopRuntime(server)
        }
    }
}
