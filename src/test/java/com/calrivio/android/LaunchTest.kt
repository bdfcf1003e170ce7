/*
 * Launches MainActivity against an endpoint where nothing listens and checks that it settles on
 * WORLD_UNAVAILABLE with the Refresh control still drawn.
 */
package com.calrivio.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun clearSetting() {
        // Clears the endpoint setting so later tests start from the default.
        System.clearProperty("calrivio.runtime")
    }

    @Test
    fun launchesAndDrawsTheChromeWithNoRuntimeToReach() {
        // Binds a free port and closes it at once, leaving a port with no listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("calrivio.runtime", "http://127.0.0.1:$closedPort")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("WORLD_UNAVAILABLE") }
            compose.onNodeWithText("Refresh").assertExists()
        }
    }
}
