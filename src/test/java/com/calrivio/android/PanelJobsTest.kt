/*
 * Drives MainActivity and RuntimeController against a RuntimeServer to check how panels, actions
 * and forms behave. UI tests sign in, launch, wait for the Messages surface, act, then read the
 * activity's snapshot for the panel, its sections or the open form. Controller tests skip the UI:
 * they record every published snapshot and run on a private single-thread executor, so settle can
 * wait out queued work before the last snapshot is read.
 */
package com.calrivio.android

import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivio.android.model.RuntimeAction
import com.calrivio.android.model.RuntimeFormKind
import com.calrivio.android.model.RuntimeSnapshot
import com.calrivio.android.model.RuntimeStatus
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PanelJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit makes a new instance for each test, so each test gets its own server; stopRuntime also
     * clears the endpoint setting.
     */
    private val server = startRuntime()
    /**
     * Single-threaded so tasks run in submission order, which settle relies on.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @After
    fun stop() {
        executor.shutdownNow()
        stopRuntime(server)
    }

    /** Signed in and launched, with the Messages surface loaded in the centre window. */
    private fun launched(job: (ActivityScenario<MainActivity>) -> Unit) {
        // Sign-in comes before launch so the first refresh already carries the session cookie.
        signIn(server)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Message Threads")
            job(scenario)
        }
    }

    /** Scrolls the button's row into its window, the button into the row, and presses it. */
    private fun SemanticsNodeInteraction.press() {
        onParent().performScrollTo()
        performScrollTo().performClick()
    }

    private fun ActivityScenario<MainActivity>.waitForPanel(title: String) =
        compose.waitUntil(10_000) { snapshot().panel?.title == title }

    private fun ActivityScenario<MainActivity>.sectionTitles() = snapshot().panel!!.sections.map { it.title }

    @Test
    fun servicePanelsShowTheirSectionsOrFallBackToTheWebPanel() = launched { scenario ->
        compose.onNodeWithText("Close window").performClick()
        compose.onAllNodesWithText("Social")[0].performClick()
        scenario.waitForPanel("Social")
        assertEquals(listOf("Conversations", "Communities", "Events", "Presence", "Messages"), scenario.sectionTitles())
        // Opening the first conversation replaces the panel with its detail, whose single item is
        // Weekend plans.
        compose.onAllNodesWithText("Open")[0].press()
        compose.waitForText("Conversation Detail")
        assertEquals("Weekend plans", scenario.snapshot().panel!!.sections[0].items.single().title)
        for ((service, sections) in listOf(
            "Messages" to listOf("Message Threads"),
            "Find" to listOf("Findings"),
            "Time" to listOf("Calendars", "Upcoming Events"),
        )) {
            // Each round closes the current panel before opening the next service, and checks that
            // the last section is drawn as well as parsed.
            compose.onNodeWithText("Close panel").performClick()
            compose.onAllNodesWithText(service)[0].performScrollTo().performClick()
            scenario.waitForPanel(service)
            assertEquals(sections, scenario.sectionTitles())
            compose.onNodeWithText(sections.last()).assertExists()
        }
        // With the find panel failing, the native load falls back to a WebView pointed at the same
        // panel URL.
        server.fail("/world/panels/find", 404)
        compose.onNodeWithText("Close panel").performClick()
        compose.onNodeWithText("Find").performScrollTo().performClick()
        compose.waitForText("Native panel unavailable; loading web panel.")
        scenario.onActivity {
            assertEquals("${server.baseUrl()}/world/panels/find", it.window.decorView.find(WebView::class.java)!!.url)
        }
    }

    @Test
    fun fieldSurfaceOpensItsRelativeSourceUrlAsAPanel() = launched { scenario ->
        compose.onNodeWithText("Field").performClick()
        // Index 1 takes the second Field Guide node; its relative source URL is resolved against
        // the server's base URL.
        compose.onAllNodesWithText("Field Guide")[1].performScrollTo().performClick()
        scenario.waitForPanel("Find")
        assertEquals("${server.baseUrl()}/world/panels/find", scenario.snapshot().panelUrl)
        compose.onNodeWithText("Findings").assertExists()
    }

    @Test
    fun actionsLoadTheirUrlAsAPanelOrOpenTheirForm() = launched { scenario ->
        // The first "Open" is the first thread's, in the centre window.
        compose.onAllNodesWithText("Open")[0].press()
        scenario.waitForPanel("Route for Saturday")
        compose.onNodeWithText("Ben Okafor").assertExists()
        compose.onNodeWithText("All threads").press()
        scenario.waitForPanel("Messages")
        // The last Start thread node is pressed; it opens a START_THREAD form, shown by its Body
        // field.
        compose.onAllNodesWithText("Start thread").onLast().press()
        compose.waitForText("Body")
        assertEquals(RuntimeFormKind.START_THREAD, scenario.snapshot().formState!!.kind)
    }

    @Test
    fun formSubmitCreatesTheObjectAndReloadsTheOpenPanel() = launched { scenario ->
        compose.onAllNodesWithText("Social")[0].performClick()
        scenario.waitForPanel("Social")
        compose.onNodeWithText("Create conversation").press()
        // Submitting the empty form shows the server's HTTP 400 in the form instead of closing it.
        compose.onNodeWithText("Submit").performClick()
        compose.waitForText("Unable to submit: HTTP 400.")
        compose.onNodeWithText("Title").performTextInput("Picnic")
        compose.onNodeWithText("Submit").performClick()
        // A successful submit clears formState; the reloaded panel then lists the new
        // conversation.
        compose.waitUntil(10_000) { scenario.snapshot().formState == null }
        compose.onNodeWithText("Picnic").assertExists()
        compose.onNodeWithText("Create community").press()
        // Cancel closes only the form; the Social panel stays open beneath it.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Cancel").assertDoesNotExist()
        assertEquals("Social", scenario.snapshot().panelTitle)
    }

    /** Waits for the task in hand and the two it may chain (refresh, then the centre surface). */
    private fun settle() {
        // Each empty task finishes only after every earlier task on the single thread, so three
        // rounds also cover the two tasks a job may queue; idling the main looper then delivers
        // the snapshots they posted.
        repeat(3) { executor.submit {}.get() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun openActionOpensTheFormOfEachCreateKeyAndAnyOtherAsAPanelTitledByItsLabel() {
        val seen = mutableListOf<RuntimeSnapshot>()
        val controller = recordingController(seen, executor)
        for ((label, kind) in listOf(
            "Create conversation" to RuntimeFormKind.CREATE_CONVERSATION,
            "Create community" to RuntimeFormKind.CREATE_COMMUNITY,
            "Start thread" to RuntimeFormKind.START_THREAD,
            "Create calendar" to RuntimeFormKind.CREATE_CALENDAR,
        )) {
            // Ids are the snake-cased labels, e.g. Create community becomes create_community; each
            // opens its form kind, titled by the label.
            controller.openAction(RuntimeAction(label.lowercase().replace(' ', '_'), label, "/form"))
            settle()
            assertEquals(kind to label, seen.last().formState!!.let { it.kind to it.title })
        }
        // Any other id opens a panel; the relative path without a leading slash still resolves to
        // the base URL plus /world/panels/archive, and its native load fails, so the web fallback
        // message is set.
        controller.openAction(RuntimeAction("open_archive", "Open archive", "world/panels/archive"))
        settle()
        val panel = seen.last()
        assertEquals(listOf("Open archive", "${server.baseUrl()}/world/panels/archive", "Native panel unavailable; loading web panel."),
            listOf(panel.panelTitle, panel.panelUrl, panel.panelMessage))
    }

    @Test
    fun submitSendsTrimmedNonBlankFieldsAndReportsEachOutcome() {
        // Answers each post with the status its path names and keeps its body.
        val bodies = ConcurrentLinkedQueue<String>()
        // /401 becomes 401 once the slash is dropped; a length of -1 sends no body.
        val recorder = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                bodies += exchange.requestBody.readBytes().decodeToString()
                exchange.sendResponseHeaders(exchange.requestURI.path.drop(1).toInt(), -1)
                exchange.close()
            }
            start()
        }
        signIn(server)
        val seen = mutableListOf<RuntimeSnapshot>()
        val controller = recordingController(seen, executor)
        fun submit(status: Int): String? {
            controller.openAction(RuntimeAction("create_community", "Create community", "http://127.0.0.1:${recorder.address.port}/$status"))
            controller.submitForm(mapOf("name" to "  Hikers ", "description" to "  "))
            settle()
            return seen.last().formState?.error
        }
        assertEquals("Authentication required.", submit(401))
        // The only body so far shows the name trimmed and the blank description left out.
        assertEquals("name=Hikers", bodies.single())
        assertNull(submit(201))
        // Created. is published before the form closes, so it is looked for in the history rather
        // than in the last snapshot.
        assertTrue(seen.any { it.formState?.error == "Created." })
        // With no panel open, the runtime refreshes.
        assertEquals(RuntimeStatus.READY, seen.last().status)
        recorder.stop(0)
        // With the recorder stopped the post cannot connect, giving the generic message.
        assertEquals("Unable to submit.", submit(201))
    }
}
