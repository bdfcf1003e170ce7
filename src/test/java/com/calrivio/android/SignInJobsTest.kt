/*
 * Launches MainActivity against a RuntimeServer to follow the session from first connect through
 * sign-in, refresh and the close button of each layer, and checks RuntimeHttpClient's cookie
 * handling and the status RuntimeController picks for each kind of failure. UI tests poll for text
 * on screen; the sign-in test calls the WebView client by hand, and the failure test runs a bare
 * controller, idling the main looper until a settled snapshot is published.
 */
package com.calrivio.android

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivio.android.model.RuntimeSnapshot
import com.calrivio.android.model.RuntimeStatus
import com.calrivio.android.runtime.RuntimeHttpClient
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import runtimestub.RuntimeServer

/** Start and connect, sign in, refresh and close. */
@RunWith(AndroidJUnit4::class)
class SignInJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Each test gets its own server, stopped after the test with the endpoint setting cleared.
     */
    private val server: RuntimeServer = startRuntime()

    @After
    fun stopServer() = stopRuntime(server)

    /**
     * Scrolling fails for nodes outside a scrolling container, so that failure is ignored and the
     * first match is clicked anyway.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].run {
        runCatching { performScrollTo() }
        performClick()
    }

    @Test
    fun startAndConnectShowsTheMemberAndTheirWorld() {
        signIn(server)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("READY")
            compose.onNodeWithText("Places field and Surface runtime loaded from World.").assertExists()
            compose.onNodeWithText("Ada Lindqvist · 3 members").assertExists()
            compose.onNodeWithText("2 conversations · 1 communities", substring = true).assertExists()
            listOf("Social", "Time").forEach { assertEquals(2, compose.onAllNodesWithText(it).fetchSemanticsNodes().size) }
            compose.onNodeWithText("Field Guide").assertExists()

            // Failing only the world session leaves identity intact, so refresh keeps READY and
            // reports a partial load.
            server.fail("/world/session", 503)
            click("Refresh")
            compose.waitForText("Partial runtime loaded: World bridge unavailable.")
            compose.onNodeWithText("READY").assertExists()
        }
    }

    @Test
    fun signInOpensTheSignInPageAndReturnsAsTheMember() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("AUTH_REQUIRED")
            compose.onNodeWithText("Authentication required by api.runtime.example.").assertExists()
            click("Sign in")
            compose.waitForText("AUTHENTICATING")
            click("Close sign-in")
            compose.waitForText("AUTH_REQUIRED")
            assertEquals(null, scenario.snapshot().signInUrl)

            click("Sign in")
            compose.waitForText("Close sign-in")
            lateinit var webView: WebView
            scenario.onActivity { webView = it.window.decorView.find(WebView::class.java)!! }
            // The WebView opens the login page with the server's base URL encoded as return_to.
            val signInPage = "${server.baseUrl()}/account/login?return_to=${URLEncoder.encode(server.baseUrl(), "UTF-8")}"
            assertEquals(signInPage, webView.url)

            // Posting the form here sets the session cookie the WebView would have received; the
            // returned Location is the landing page.
            val landing = signIn(server)!!
            // Finishing on the login page itself does not end sign-in; only the landing URL does.
            webView.webViewClient.onPageFinished(webView, signInPage)
            compose.waitForIdle()
            assertEquals(RuntimeStatus.AUTHENTICATING, scenario.snapshot().status)
            webView.webViewClient.onPageFinished(webView, landing)
            compose.waitForText("Ada Lindqvist · 3 members")
            compose.onNodeWithText("READY").assertExists()
        }
    }

    @Test
    fun refreshReloadsAndEachCloseButtonClosesItsOwnLayer() {
        signIn(server)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Message Threads")
            // The new member shows only after Refresh reloads the world.
            server.addMember("member_dan", "Dan Reyes", "dan@example.org")
            click("Refresh")
            compose.waitForText("Ada Lindqvist · 4 members")

            click("Social")
            compose.waitForText("Conversations")
            click("Create conversation")
            compose.waitForText("Submit")
            // Each close removes only its own layer: Cancel the form, Close panel the panel, Close
            // window the centre window, leaving the field with Field Guide.
            click("Cancel")
            compose.waitUntil { !compose.onAllNodesWithTextExists("Submit") }
            compose.onNodeWithText("Close panel").assertExists()
            click("Close panel")
            compose.waitUntil { !compose.onAllNodesWithTextExists("Close panel") }
            compose.onNodeWithText("Message Threads").assertExists()
            click("Close window")
            compose.waitUntil { !compose.onAllNodesWithTextExists("Message Threads") }
            compose.onNodeWithText("Field Guide").assertExists()
        }
    }

    @Test
    fun cookiesThatAResponseSetsAreKeptForTheNextRequest() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.responseHeaders.add("Set-Cookie", "session=renewed; Path=/")
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        val url = "http://127.0.0.1:${http.address.port}/identity/me"
        try {
            RuntimeHttpClient().getJson(url)
            // CookieManager returns just name=value, without the Path attribute.
            assertEquals("session=renewed", CookieManager.getInstance().getCookie(url))
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun eachRuntimeFailureChoosesItsStatus() {
        // Builds a fresh controller for each case so no state carries over, and idles the main
        // looper, where snapshots are delivered, until the status leaves CONNECTING or ten seconds
        // pass.
        fun refreshed(): RuntimeSnapshot {
            val published = mutableListOf<RuntimeSnapshot>()
            val controller = recordingController(published)
            controller.refresh()
            val deadline = System.currentTimeMillis() + 10_000
            while (published.lastOrNull()?.status in setOf(null, RuntimeStatus.CONNECTING) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            controller.stop()
            return published.last()
        }

        // Not signed in, the identity check asks for authentication.
        val signedOut = refreshed()
        assertEquals(RuntimeStatus.AUTH_REQUIRED, signedOut.status)
        assertEquals("Authentication required by api.runtime.example.", signedOut.message)

        // A 503 from identity is reported with its code.
        server.fail("/identity/me", 503)
        val failing = refreshed()
        assertEquals(RuntimeStatus.WORLD_UNAVAILABLE, failing.status)
        assertEquals("Runtime service unavailable: HTTP 503.", failing.message)

        // A closed port gives a connection error whose own message is shown rather than the
        // generic one; @After clears this setting.
        System.setProperty("calrivio.runtime", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val unreachable = refreshed()
        assertEquals(RuntimeStatus.WORLD_UNAVAILABLE, unreachable.status)
        assertFalse(unreachable.message.isBlank())
        assertNotEquals("Runtime service unavailable.", unreachable.message)
    }
}
