package com.calrivio.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.opengl.GLSurfaceView
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivio.android.model.RuntimeFieldPlacesState
import com.calrivio.android.model.RuntimeSnapshot
import com.calrivio.android.runtime.RuntimeStateStore
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FieldJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = startRuntime()
    private val executor = Executors.newSingleThreadExecutor()
    private val snapshots = mutableListOf<RuntimeSnapshot>()

    @After
    fun stop() {
        stopRuntime(server)
        executor.shutdownNow()
        ResponseCache.setDefault(null)
        System.clearProperty("robolectric.createActivityContexts")
    }

    private fun runApp(camera: Boolean = true, job: (ActivityScenario<MainActivity>) -> Unit) {
        grantDevice(camera = camera)
        signIn(server)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("READY")
            job(scenario)
        }
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()

    @Test
    fun focusedSurfaceFillsTheCentreAndIsRestoredAfterRecreate() = runApp { scenario ->
        compose.waitForText("Message Threads")
        server.fail("/world/panels/social", 500)
        click("Social", 1)
        compose.waitForText("Unable to load surface content.")
        click("Time", 1)
        compose.waitForText("Saturday run")
        listOf("Upcoming Events", "Calendars", "Open", "Create calendar").forEach { assertTrue(it, count(it) > 0) }
        scenario.recreate()
        compose.waitUntil(10_000) { scenario.snapshot().centerPanel?.kind == "time" }
        compose.waitForText("Saturday run")
        click("Close window")
        compose.waitUntil(10_000) { count("Saturday run") == 0 }
        assertEquals(0, count("Close window"))
    }

    @Test
    fun fieldWorkspaceWithoutCameraShowsControlsAndGoesBackToTheCarrySurface() = runApp(camera = false) { scenario ->
        compose.waitForText("Message Threads")
        click("Field")
        compose.waitForText("Corner Coffee Roasters")
        scenario.onActivity { activity ->
            assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
            activity.playGlFrame()
        }
        compose.waitForIdle()
        assertEquals(listOf(1, 1, 2, 0), listOf("Corner Coffee Roasters", "500 m", "Field Guide", "Close window").map(::count))
        click("Field")
        compose.waitForText("Message Threads")
        assertEquals(0, count("500 m"))
    }

    @Test
    fun nearbyPlacesAreListedNearestFirstAndMarkedWhereTheCameraSeesThem() {
        val asked = CopyOnWriteArrayList<String>()
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: Map<String, List<String>>): CacheResponse? = null.also { asked += "$uri" }
            override fun put(uri: URI, connection: URLConnection): CacheRequest? = null
        })
        // ArFieldController reads activity.display: Robolectric has one only in activity contexts, which own their LocationManager.
        System.setProperty("robolectric.createActivityContexts", "true")
        runApp { scenario ->
            // The field opens with no places yet: they arrive with the fix.
            click("Field")
            scenario.onActivity { activity ->
                val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = ORIGIN_LAT; longitude = ORIGIN_LON }
                shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            }
            compose.waitForText("450 m")
            val categories = "coffee%2Cfood%2Cgas%2Chotels%2Clandmarks%2Cmarinas%2Cmuseums%2Cparks%2Cshopping%2Ctransit"
            assertTrue(asked.any { it.endsWith("/world/geo/nearby?lat=47.3769&lon=8.5417&radius=500&categories=$categories") })
            val listed = listOf("150 m", "230 m", "360 m", "420 m", "450 m")
                .map { compose.onAllNodesWithText(it).fetchSemanticsNodes().last().positionInRoot.y }
            assertEquals(listed.sorted(), listed)
            compose.waitForIdle()
            scenario.onActivity { it.playGlFrame() }
            compose.waitUntil(10_000) { count("Limmat Espresso Bar") == 2 }
            val middle = compose.onRoot().fetchSemanticsNode().size.width / 2f
            val markerX = { title: String -> compose.onAllNodesWithText(title)[0].fetchSemanticsNode().boundsInRoot.center.x }
            assertEquals(middle, markerX("Corner Coffee Roasters"), 2f)
            assertTrue(markerX("Limmat Espresso Bar") > middle + 20)
            assertEquals(1, count("Old Town Bakery"))
            // Back from the background the markers are those of the places that came last.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            scenario.onActivity { it.playGlFrame() }
            compose.waitForIdle()
            assertEquals(2, count("Limmat Espresso Bar"))
            // Leaving the field releases its AR session.
            lateinit var renderer: GLSurfaceView.Renderer
            scenario.onActivity { renderer = it.window.decorView.find(GLSurfaceView::class.java)!!.renderer() }
            val session = { renderer.javaClass.getDeclaredField("session").apply { isAccessible = true }.get(renderer) }
            assertNotNull(session())
            click("Field")
            compose.waitForText("Message Threads")
            assertNull(session())
        }
    }

    @Test
    fun locationIsAskedOnlyOnceTheCameraRequestIsAnswered() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                assertEquals(listOf(Manifest.permission.CAMERA), shadow.lastRequestedPermission.requestedPermissions.toList())
                val answer = Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED))
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, answer)
                assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadow.lastRequestedPermission.requestedPermissions.toList())
            }
        }
    }

    @Test
    fun placesFilterRefetchesForTheRadiusAndHidesOnlyTheCategoriesTurnedOff() = runApp { _ ->
        click("Field")
        compose.waitForText("Corner Coffee Roasters")
        click("coffee")
        compose.waitUntil(10_000) { count("Corner Coffee Roasters") == 0 }
        assertEquals(1, count("Old Town Bakery"))
        click("1 km")
        compose.waitForText("Platzspitz Park")
        click("coffee")
        compose.waitForText("Corner Coffee Roasters")
        click("5 km")
        compose.waitForText("1.2 km")
    }

    private fun controller() = recordingController(snapshots, executor)

    private fun settle(): RuntimeSnapshot {
        repeat(3) {
            executor.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        return snapshots.last()
    }

    @Test
    fun radiusSnapsToItsStepPublishesAtOnceAndAsksAgain() {
        val controller = controller()
        controller.refreshPois(ORIGIN_LAT, ORIGIN_LON)
        assertEquals(5, settle().world.poiObjects.size)
        val gate = CountDownLatch(1)
        executor.execute { gate.await() }
        controller.setFieldPlacesRadius(700)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1_000 to 5, snapshots.last().let { it.fieldPlacesState.radiusMeters to it.world.poiObjects.size })
        gate.countDown()
        assertEquals(9, settle().world.poiObjects.size)
        controller.setFieldPlacesRadius(1_001)
        assertEquals(5_000 to 20, settle().let { it.fieldPlacesState.radiusMeters to it.world.poiObjects.size })
        val published = snapshots.size
        controller.setFieldPlacesRadius(4_000)
        settle()
        assertEquals(published, snapshots.size)
    }

    @Test
    fun eachCategoryAloneKeepsOnlyItsOwnPlacesAndNoneKeepsNothing() {
        val controller = controller()
        controller.setFieldPlacesRadius(5_000)
        controller.refreshPois(ORIGIN_LAT, ORIGIN_LON)
        settle()
        val categories = RuntimeFieldPlacesState().categories
        categories.forEach { category ->
            categories.forEach { controller.setFieldPlacesCategory(it, it == category) }
            assertEquals(listOf(category, category), settle().world.poiObjects.map { it.type })
        }
        controller.setFieldPlacesCategory(categories.last(), false)
        assertTrue(settle().world.poiObjects.isEmpty())
    }

    @Test
    fun savedFocusOnAVanishedSurfaceFallsBackToTheStackFocus() {
        signIn(server)
        RuntimeStateStore(ApplicationProvider.getApplicationContext()).saveFocus("gone")
        controller().start()
        val snapshot = settle()
        assertEquals("messages" to "messages", snapshot.focusedSurfaceId to snapshot.centerPanel?.kind)
    }
}
