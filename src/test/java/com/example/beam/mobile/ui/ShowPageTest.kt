/*
 * Drives the show page of MainActivity under Robolectric against a TV whose library is given a
 * show of five episodes in two seasons. The tests check which season opens first, the watched
 * marks, the queue that Play builds, and the episode and header menus. The menu actions are
 * confirmed by reading the TV's library and stats over HTTP. setUp clears the shared details,
 * episodes and downloads before the TV starts. tearDown clears them again, along with the title
 * that Play on TV leaves starting. The screen is 3000 dp tall, and the tests find rows and menus
 * without scrolling.
 */
package com.example.beam.mobile.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import beamtv.BeamTv
import com.example.beam.mobile.MainActivity
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.player.PlayerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The show page, opened from the TV Shows tab of MainActivity, against a two-season show on the stand-in TV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp")
class ShowPageTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var tv: BeamTv
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The show's key; an episode's key is this key plus a slash and its code, as in $show/S01E02.
     */
    private val show = "show:Test Pattern (2020)"

    @Before fun setUp() {
        resetStore()
        BeamStore.details.value = emptyMap()
        BeamStore.episodes.value = emptyMap()
        Downloads.items.value = emptyList()
        tv = startTv(tmp.root)
        // Three episodes in season 1 and two in season 2; the words after each code are the names
        // the rows show.
        addShow(tmp.root, "Test Pattern (2020)", listOf("S01E01 Bars", "S01E02 Tone", "S01E03 Grid", "S02E01 Return", "S02E02 Static"),
            """{"g": [18], "imdb": 8.2, "overview": "A test card finds its signal."}""")
    }

    @After fun tearDown() {
        scenario?.close()
        tv.stop()
        BeamStore.tvStarting.value = null
        BeamStore.episodes.value = emptyMap()
        Downloads.items.value = emptyList()
    }

    /**
     * Idles the main looper on each poll so that the app's updates reach the screen.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Does not idle the looper, so it reads only what is already composed.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Posts a command to the TV's /control; here it marks S01E01 watched before the app loads.
     */
    private fun control(body: String) = (URL("${tv.base}/control").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        JSONObject(inputStream.reader().readText())
    }

    /** The TV's watched flag of each episode of the show, by episode key. */
    private fun tvWatched(): Map<String, Boolean> {
        // Asks the library for one show's episodes; the key is URL-encoded because it holds
        // spaces, a colon and parentheses.
        val eps = JSONObject(URL("${tv.base}/library.json?show=" + URLEncoder.encode(show, "UTF-8")).readText()).getJSONArray("episodes")
        return (0 until eps.length()).map { eps.getJSONObject(it) }.associate { it.getString("key") to it.getBoolean("w") }
    }

    private fun openShow() {
        scenario = launchMain(compose, host = tv.base)
        compose.waitForConn { it == Conn.Online }
        compose.onNode(hasText("TV Shows") and isSelectable()).performClick()
        waitFor("Test Pattern")
        compose.onNodeWithText("Test Pattern").performClick()
        waitFor("A test card finds its signal.")
        waitFor("Tone")
    }

    /**
     * Counts the nodes described as Watched among the episode rows shown.
     */
    private fun watchedMarks() = compose.onAllNodesWithContentDescription("Watched").fetchSemanticsNodes().size

    /** Opens the menu of the episode row at [row] (0 is the first of the season shown; the header's menu comes before). */
    private fun episodeMenu(row: Int) {
        // The header's More comes first, so row n is index n + 1; for example, row 1 is index 2.
        compose.onAllNodesWithContentDescription("More")[row + 1].performClick()
        compose.waitForIdle()
    }

    @Test fun seasonsEpisodesAndPlayFollowTheTvsWatchedMarks() {
        // With only S01E01 watched, the next episode is S01E02, so season 1 opens with one mark
        // and Play reads S1 E2.
        control("""{"action": "watched", "key": "$show/S01E01", "watched": true}""")
        openShow()
        // Two seasons give chips; the next episode's season is shown, its watched episode marked.
        compose.onNode(hasText("S1") and isSelectable()).assertExists()
        assertEquals(listOf("Bars", "Tone", "Grid"), listOf("Bars", "Tone", "Grid", "Return", "Static").filter(::shown))
        assertEquals(1, watchedMarks())

        compose.onNode(hasText("S2") and isSelectable()).performClick()
        waitFor("Return")
        assertEquals(listOf("Return", "Static"), listOf("Bars", "Tone", "Grid", "Return", "Static").filter(::shown))
        assertEquals(0, watchedMarks())

        // Play starts the player on the first unwatched episode, the rest queued after it.
        compose.onNodeWithText("Play S1 E2").performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        // The queue starts at S01E02 and runs through every later episode into season 2, leaving
        // out the watched S01E01.
        assertEquals(listOf("S01E02", "S01E03", "S02E01", "S02E02").map { "$show/$it" }, started.getStringArrayExtra("keys")!!.toList())
        // Titles line up with keys, and the first joins show, season and episode, and episode
        // name.
        assertEquals("Test Pattern · S1 E2 · Tone", started.getStringArrayExtra("titles")!![0])
    }

    @Test fun episodeMenuMarksWatchedPlaysOnTvAndTheHeaderDownloadsOneSeasonAndMarksTheShowWatched() {
        openShow()
        // Row 1 of season 1 is S01E02; the TV gets the mark first, and the row shows it after the
        // looper runs.
        episodeMenu(1)
        compose.onNodeWithText("Mark as watched").performClick()
        compose.waitUntil(10_000) { tvWatched()["$show/S01E02"] == true }
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); watchedMarks() == 1 }

        // Row 2 is S01E03; the TV reports it as show · code · name.
        episodeMenu(2)
        compose.onNodeWithText("Play on TV").performClick()
        compose.waitUntil(10_000) {
            JSONObject(URL("${tv.base}/stats.json").readText()).optJSONObject("playback")?.optString("title") == "Test Pattern · S01E03 · Grid"
        }

        compose.onNode(hasText("S2") and isSelectable()).performClick()
        waitFor("Return")
        // Index 0 is the header's menu, and on season 2 it offers to download that season only.
        compose.onAllNodesWithContentDescription("More")[0].performClick()
        compose.onNodeWithText("Download Season 2").performClick()
        // Only season 2's two episodes are queued, in episode order.
        assertEquals(listOf("S02E01", "S02E02").map { "$show/$it" }, Downloads.items.value.map { it.key })
        // Each queued row shows Queued, so there are exactly two matches.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Queued", substring = true).fetchSemanticsNodes().size == 2 }

        // The header's Mark watched (ToggleWatchedAction) marks every episode of the show watched on the TV.
        compose.onAllNodesWithContentDescription("More")[0].performClick()
        compose.onNodeWithText("Mark watched").performClick()
        // Checks every episode the library returns, across both seasons.
        compose.waitUntil(10_000) { tvWatched().values.all { it } }
    }
}
