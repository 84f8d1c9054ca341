/*
 * Launches MainActivity under Robolectric and checks through Compose semantics how the app comes
 * up: online with a running BeamTv, offline and retried on a timer, with no host, with a store
 * message, and in kids mode. launch() keeps the scenario and startTv() keeps the server, so
 * tearDown can close and stop whichever a test used. waitForConn waits on BeamStore's connection
 * state, and the timer test moves time with the Compose main clock.
 */
package com.example.beam.mobile.ui

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.beam.mobile.MainActivity
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.Profile
import beamtv.BeamTv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.net.URL

/**
 * The app as it starts: MainActivity loads the saved preferences into BeamStore and shows BeamApp.
 * The preferences are written before the launch, so each test launches MainActivity itself.
 */
@RunWith(RobolectricTestRunner::class)
class BeamAppTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * An empty rule: it finds the Compose content of whatever activity the test launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private var tv: BeamTv? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() = resetStore()

    /**
     * scenario and tv stay null when a test never launched or started one, so tearDown only closes
     * or stops what exists.
     */
    @After fun tearDown() {
        scenario?.close()
        tv?.stop()
        // Kids mode is read back by other tests' stores.
        BeamStore.kidsEnabled.value = false
        BeamStore.profile.value = Profile.ADULT
    }

    /**
     * Calling launch() with no arguments means no saved host and kids mode off.
     */
    private fun launch(host: String = "", kids: Boolean = false) {
        scenario = launchMain(compose, host, kids)
    }

    /**
     * A nonzero port lets the offline test start a new server at the address the first one left.
     */
    private fun startTv(port: Int = 0): BeamTv = startTv(tmp.root, port).also { tv = it }

    private fun waitForConn(done: (Conn) -> Boolean) = compose.waitForConn(done)

    @Test fun savedHostComesUpOnlineWithTabsThatSwitch() {
        val tv = startTv()

        launch(host = tv.base)

        waitForConn { it == Conn.Online }
        // The library served from tmp.root is expected to hold one movie, Alpha (2001).
        assertEquals(listOf("movie:Alpha (2001)"), BeamStore.movies.value.map { it.key })
        for (label in listOf("Home", "Movies", "TV Shows", "Downloads", "Settings")) {
            compose.onNodeWithText(label).assertExists()
        }
        compose.onNodeWithText("Home").assertIsSelected()
        // The Movies tab, not the Movies screen's title.
        val moviesTab = hasText("Movies") and isSelectable()
        compose.onNode(moviesTab).performClick()
        compose.onNode(moviesTab).assertIsSelected()
        compose.onNodeWithText("Home").assertIsNotSelected()
    }

    @Test fun offlineTvIsTriedAgainEvery30Seconds() {
        val gone = startTv()
        val base = gone.base
        // Stopping the server leaves a saved address that nothing answers, so the app starts
        // offline.
        gone.stop()
        launch(host = base)
        waitForConn { it is Conn.Offline }

        // A new server on the old port makes the saved address answer again.
        startTv(port = URL(base).port)
        // At 29 s no retry has run yet, so the state stays offline; 2 s more pass the 30 s mark
        // and the retry brings the app online.
        compose.mainClock.advanceTimeBy(29_000)
        // Runs whatever the clock advance posted to the main looper before the state is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(BeamStore.conn.value is Conn.Offline)
        compose.mainClock.advanceTimeBy(2_000)
        waitForConn { it == Conn.Online }
    }

    @Test fun noHostIsNoHostAndOpensOnSettings() {
        launch()

        // With no saved host the state is NoHost rather than Offline.
        assertEquals(Conn.NoHost, BeamStore.conn.value)
        compose.onNode(hasText("Settings") and isSelectable()).assertIsSelected()
        compose.onNodeWithText("Tap to set up").assertExists()
        // The tabs open their own screens from there: Home is Home, not Settings again.
        compose.onNode(hasText("Movies") and isSelectable()).performClick()
        compose.onNode(hasText("Home") and isSelectable()).performClick()
        compose.onNode(hasText("Home") and isSelectable()).assertIsSelected()
    }

    @Test fun storeMessageShowsAsSnackbar() {
        launch()

        // tryEmit returns at once; the test then waits up to 5 s for the snackbar's text.
        BeamStore.messages.tryEmit("Couldn't reach the TV")
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("Couldn't reach the TV").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun kidsModeStartsOnTheChooserAndKidsHaveNoSettingsTab() {
        launch(kids = true)

        // The chooser is no tab, so no tab bar shows.
        compose.onNodeWithText("Home").assertDoesNotExist()
        // The profile choice and the navigation to home are set on the store directly, in place of
        // tapping the chooser.
        BeamStore.profile.value = Profile.KIDS
        BeamStore.navigation.tryEmit("home")
        compose.waitForIdle()
        compose.onNodeWithText("Home").assertIsSelected()
        compose.onNodeWithText("Movies").assertExists()
        compose.onNodeWithText("Settings").assertDoesNotExist()
    }
}
