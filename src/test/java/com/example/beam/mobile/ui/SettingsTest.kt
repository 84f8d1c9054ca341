/*
 * Drives MainActivity's Settings under Robolectric: connecting by a typed address when no host is
 * set, Kids Mode with its profile chooser, the Home section switches, the choice of player and the
 * Casting options. Most tests go through openSettings, which starts a TV with one kids movie and
 * one other and opens the Settings tab. The first test starts with no host and runs with multicast
 * refused. Results are checked in three places: the screen, the process-wide state in BeamStore
 * and CastManager, and the beam_mobile shared preferences. tearDown restores the store values the
 * tests change, because those values outlive a single test.
 */
package com.example.beam.mobile.ui

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import beamtv.BeamTv
import com.example.beam.mobile.MainActivity
import com.example.beam.mobile.cast.CastLog
import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.Profile
import com.example.beam.mobile.player.ExternalPlayActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.net.InetAddress
import java.security.Permission

/** The Settings tab, from MainActivity, with the stand-in Beam TV. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Holds the library of each TV these tests start, including both TVs of the first test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * An empty rule, because launchMain starts the activity; the rule is used only to find nodes
     * and wait.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read happens after the app has written; it opens the same beam_mobile file
     * with mode 0, which is MODE_PRIVATE.
     */
    private val prefs get() = app.getSharedPreferences("beam_mobile", 0)
    /**
     * Null until a test starts a TV; the first test assigns its live TV here so that tearDown
     * stops it.
     */
    private var tv: BeamTv? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() = resetStore()

    @After fun tearDown() {
        scenario?.close()
        tv?.stop()
        // The Kids Mode test leaves kids on and the profile at KIDS, which would narrow what later
        // tests see.
        BeamStore.kidsEnabled.value = false
        BeamStore.profile.value = Profile.ADULT
        // BeamApplication loads these once per process.
        CastManager.enabled.value = true
        CastManager.hidden.value = emptyMap()
    }

    /**
     * Runs with multicast refused so that the automatic search finds nothing and shows its
     * failure.
     */
    @Test fun withNoHostATypedAddressConnectsAndAWrongOneSaysWhy() = noMulticast {
        // A TV that is started and stopped at once gives a host:port where nothing answers, which
        // makes the connect fail.
        val gone = startTv(tmp.root).apply { stop() }.base.removePrefix("http://")
        val tv = startTv(tmp.root).also { tv = it }
        scenario = launchMain(compose)
        tap("Tap to set up")
        // The search starts by itself, and here nothing answers it.
        await { shows("No TV answered") }

        val field = compose.onNodeWithText("Beam address")
        field.performTextInput(gone)
        compose.onNodeWithText("Connect").performClick()
        await { shows("No Beam TV answered at $gone") }
        // A failed connect leaves the state at NoHost and saves an empty host, not the wrong
        // address.
        assertEquals(Conn.NoHost, BeamStore.conn.value)
        assertEquals("", prefs.getString("host", null))

        field.performTextReplacement(tv.base.removePrefix("http://"))
        compose.onNodeWithText("Connect").performClick()
        compose.waitForConn { it == Conn.Online }
        assertEquals(tv.base, prefs.getString("host", null))
        assertEquals(listOf("movie:Alpha (2001)"), BeamStore.movies.value.map { it.key })
        // A good connect lands on the Home tab.
        compose.onNode(hasText("Home") and isSelectable()).assertIsSelected()
    }

    @Test fun kidsModeOpensTheChooserAndKidsSeeOnlyKidsTitles() {
        openSettings()
        tap("Kids Mode")

        compose.onNodeWithText("Who's watching?").assertExists()
        // Turning Kids Mode on opens the chooser at once and saves kids_mode.
        assertTrue(prefs.getBoolean("kids_mode", false))
        compose.onAllNodesWithText("1 movie · 0 shows").assertCountEquals(2)
        compose.onNodeWithText("Kids").performClick()
        // Picking Kids narrows viewMovies to Kiddo, the one movie openSettings marks kids; the
        // Kids profile also has no Settings tab.
        await { BeamStore.viewMovies.value.map { it.key } == listOf("movie:Kiddo (2010)") }
        assertEquals(Profile.KIDS, BeamStore.profile.value)
        compose.onNode(hasText("Home") and isSelectable()).assertIsSelected()
        compose.onNodeWithText("Settings").assertDoesNotExist()
    }

    @Test fun theHomeSwitchesSetAndSaveTheHomeSections() {
        openSettings()
        // Opens the Home sections page by its summary, which names both sections.
        tap("Genres, Through the decades")
        // What Home needs: the stand-in answers with its dashboard on and its media server off.
        await { shows("Off") }
        compose.onNodeWithText("On").assertExists()

        tap("Show Genres")
        tap("Show Through the decades")
        // Each switch writes the store value and its preference. The getBoolean defaults are the
        // opposite of the expected value, so a missing key also fails the check.
        assertFalse(BeamStore.homeGenres.value || BeamStore.homeDecades.value)
        assertFalse(prefs.getBoolean("home_genres", true) || prefs.getBoolean("home_decades", true))
        tap("Show Genres")
        assertTrue(BeamStore.homeGenres.value && prefs.getBoolean("home_genres", false))
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Genres").assertExists()
    }

    @Test fun askMakesPlayOpenThePlayerChooser() {
        // Registers an app that answers video views, so the player list has an entry besides In
        // the app.
        val vlc = installPlayer("org.videolan.vlc")
        openSettings()
        tap("Player")
        compose.onNodeWithText("In the app").assertIsSelected()
        tap("Ask every time")
        // Ask is saved as the string ask; a later pick replaces it with the component's flattened
        // name.
        assertEquals("ask", prefs.getString("player", ""))

        // Calls PlayActions.movie directly on the activity. With ask set, it starts
        // ExternalPlayActivity, which the test then builds and sets up so that its dialog shows.
        scenario!!.onActivity { PlayActions.movie(it, BeamStore.movies.value.first(), restart = false) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ExternalPlayActivity::class.java.name, started.component!!.className)
        Robolectric.buildActivity(ExternalPlayActivity::class.java, started).setup()
        assertEquals("Play with", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // The dialog lists the player by its package name, and tapping it saves that player.
        tap(vlc.packageName)
        assertEquals(vlc.flattenToString(), prefs.getString("player", ""))
    }

    /** No Cast action is in the build yet (the downloads come later): casting off is checked as saved. */
    @Test fun castingOffIsSavedAndAHiddenTvComesBackAndTheLogCopies() {
        // Hidden TVs are kept as id to shown name; Unhide must empty the map and save an empty
        // cast_hidden set.
        CastManager.hidden.value = mapOf("dlna:uuid:1" to "Living Room TV")
        // A line that the copied log must contain.
        CastLog.i("a line of the cast log")
        openSettings()
        tap("Casting")

        tap("Cast to TVs")
        // Turning casting off clears both CastManager.enabled and cast_enabled, and Convert audio
        // becomes disabled.
        assertFalse(CastManager.enabled.value || prefs.getBoolean("cast_enabled", true))
        compose.onNodeWithText("Convert audio").assertIsNotEnabled()

        tap("Unhide")
        assertEquals(emptyMap<String, Any>(), CastManager.hidden.value)
        assertEquals(emptySet<String>(), prefs.getStringSet("cast_hidden", null))

        tap("Copy cast log")
        // Reads the clipboard that Robolectric keeps, where Copy cast log placed its text.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("a line of the cast log"))
    }

    /** The app on the stand-in TV, whose library has a kids movie beside another, open on Settings. */
    private fun openSettings() {
        // Alpha gets an empty detail string and Kiddo is marked kids, so Kids Mode has exactly one
        // title to leave.
        val tv = startTv(tmp.root, movies = mapOf("Alpha (2001)" to "", "Kiddo (2010)" to """{"kids": true}"""))
        this.tv = tv
        scenario = launchMain(compose, tv.base)
        compose.waitForConn { it == Conn.Online }
        compose.onNodeWithText("Settings").performClick()
    }

    /** An app that views videos. */
    private fun installPlayer(pkg: String): ComponentName {
        val component = ComponentName(pkg, "$pkg.Player")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(component)
        // Matches ACTION_VIEW with the default category on http URLs of any video type, so a query
        // for such a view finds this activity.
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataType("video/*")
        })
        return component
    }

    /**
     * Scrolls the node into view before clicking, so items further down the list can be tapped.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches substrings, because messages such as the failed-connect one carry the address after
     * the fixed text.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // The app's coroutines answer on the main looper, which Robolectric runs only when asked.
    private fun await(done: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); done() }

    /**
     * Runs [block] with multicast refused: an SSDP search stays on this machine only in the README's
     * network namespace, so here the search's M-SEARCH fails and the search finds nothing.
     */
    @Suppress("DEPRECATION")
    private fun noMulticast(block: () -> Unit) {
        // Installs a JVM security manager that allows everything except multicast, where
        // checkMulticast throws SecurityException.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkMulticast(maddr: InetAddress) = throw SecurityException("no multicast here")
        })
        try {
            block()
        } finally {
            // Cleared in finally, so later tests run without this manager even when block fails.
            System.setSecurityManager(null)
        }
    }
}
