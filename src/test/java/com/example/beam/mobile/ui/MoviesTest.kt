/*
 * Drives MainActivity under Robolectric against a Beam TV whose library sits in a temporary
 * folder, checking the Movies grid's sorts, search and filters, the movie page's detail and
 * Resume, and its Play on TV, Mark watched and Download actions. setUp clears the shared BeamStore
 * and Downloads state and starts the TV with two movies. Each test then reaches the UI through
 * openMovies or openHeist. Results are checked on the phone, through started intents and
 * Downloads.items, and on the TV, which the tests read and steer over HTTP through control and
 * tvGet. The main looper runs only when a wait idles it, so waits on app output go through
 * ShadowLooper.
 */
package com.example.beam.mobile.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import beamtv.BeamTv
import com.example.beam.mobile.MainActivity
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.DownloadService
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.player.PlayerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The Movies tab and the movie page, from MainActivity against the stand-in TV's sample movies. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class MoviesTest {
    /**
     * A fresh folder per test: the TV's library lives under it, and the download check reads the
     * movie file back from library/movies.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * An empty rule, because launchMain starts the activity itself; the rule only finds nodes and
     * waits.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var tv: BeamTv
    /**
     * Null until openMovies runs, so tearDown closes a scenario only when one was launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The heist's library key: it is sent to the TV's control and matched against player intents,
     * download keys and the TV's library listing.
     */
    private val heist = "movie:Test Card Heist (2021)"

    @Before fun setUp() {
        resetStore()
        // BeamStore and Downloads are shared across the process, so details or downloads left by
        // an earlier test would show up in this one's pages.
        BeamStore.details.value = emptyMap()
        Downloads.items.value = emptyList()
        // The two movies of stubs/beam-tv/make-sample-library.sh.
        tv = startTv(tmp.root, movies = mapOf(
            "Test Card Heist (2021)" to """{"g": [28, 53], "imdb": 7.1, "rt": 84, "rated": "PG-13",
                "overview": "Four colour bars plan one last job.", "director": "Ada Pattern",
                "cast": [{"n": "Rita Red", "c": "The planner"}, {"n": "Gus Green", "c": "The driver"}]}""",
            "Little Sine Wave (2018)" to """{"g": [16, 10751], "imdb": 6.4, "kids": true,
                "overview": "A small tone learns to sing.", "cast": [{"n": "Lou Low", "c": "Sine"}]}""",
        ))
    }

    @After fun tearDown() {
        scenario?.close()
        tv.stop()
        // Play on TV leaves the title starting, and other tests read the store.
        BeamStore.tvStarting.value = null
        // The download test leaves its item here, and clearing it keeps the next test's download
        // list empty.
        Downloads.items.value = emptyList()
    }

    /**
     * Picks the selectable Movies tab, so other nodes that say Movies are not clicked, and returns
     * once the first title has shown.
     */
    private fun openMovies() {
        scenario = launchMain(compose, host = tv.base)
        compose.waitForConn { it == Conn.Online }
        compose.onNode(hasText("Movies") and isSelectable()).performClick()
        waitFor("Test Card Heist")
    }

    /**
     * Polls for up to 10 s and idles the main looper on each try so the app's pending work runs;
     * it ends as soon as any node has exactly this text.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    // The remote bar shows the title the TV plays: that is no grid cell.
    private fun cell(title: String) = hasText(title) and !hasText("the TV", substring = true)

    /**
     * True only when the title shows as a grid cell and not in the remote bar.
     */
    private fun shown(title: String) = compose.onAllNodes(cell(title)).fetchSemanticsNodes().isNotEmpty()

    /** The titles on the grid, in reading order. */
    private fun grid(): List<String> = listOf("Test Card Heist", "Little Sine Wave").filter(::shown)
        .sortedBy { t -> compose.onNode(cell(t)).fetchSemanticsNode().boundsInRoot.let { it.top * 10_000 + it.left } }

    /**
     * Posts a JSON body to the TV's /control endpoint and parses its JSON answer; the tests use it
     * to set progress before the app loads the library.
     */
    private fun control(body: String) = (URL("${tv.base}/control").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        JSONObject(inputStream.reader().readText())
    }

    /**
     * Reads a JSON document from the TV, such as /stats.json or /library.json, to check what the
     * app's actions did there.
     */
    private fun tvGet(path: String) = JSONObject(URL(tv.base + path).readText())

    /**
     * Returns once the overview text shows, so the page's detail has loaded before anything on it
     * is tapped.
     */
    private fun openHeist() {
        openMovies()
        compose.onNodeWithText("Test Card Heist").performClick()
        waitFor("Four colour bars plan one last job.")
    }

    @Test fun moviesTabListsSearchesSortsFiltersAndMissesUnknownKeys() {
        // Progress on Little Sine Wave makes it the only played title, so Recently watched puts it
        // first; the years 2021 and 2018 decide Newest and the ratings 7.1 and 6.4 decide IMDb
        // rating, and both of those put the heist first.
        control("""{"action": "progress", "key": "movie:Little Sine Wave (2018)", "posMs": 5000, "durMs": 20000}""")
        openMovies()
        assertEquals(listOf("Little Sine Wave", "Test Card Heist"), grid())

        compose.onNodeWithContentDescription("Sort and filter").performClick()
        compose.onNodeWithText("Newest").performClick()
        assertEquals(listOf("Test Card Heist", "Little Sine Wave"), grid())
        // Rating and Recently watched put the highest rated and the last played first.
        compose.onNodeWithContentDescription("Sort and filter").performClick()
        compose.onNodeWithText("Recently watched").performClick()
        assertEquals(listOf("Little Sine Wave", "Test Card Heist"), grid())
        compose.onNodeWithContentDescription("Sort and filter").performClick()
        compose.onNodeWithText("IMDb rating").performClick()
        assertEquals(listOf("Test Card Heist", "Little Sine Wave"), grid())

        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNodeWithText("Search movies").performTextInput("sine")
        compose.waitForIdle()
        assertEquals(listOf("Little Sine Wave"), grid())
        // Tapping Search again closes the search, and both titles come back, so the query does not
        // persist.
        compose.onNodeWithContentDescription("Search").performClick()
        assertEquals(2, grid().size)

        compose.onNodeWithText("Thriller").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Test Card Heist"), grid())

        // A route with a key that is not in the library must show the not-found message, and Back
        // must return to the grid.
        BeamStore.navigation.tryEmit("movie/nope")
        waitFor("This title isn't in the library")
        compose.onNodeWithText("Back").performClick()
        waitFor("Test Card Heist")
    }

    @Test fun moviePageShowsItsDetailAndPlayResumes() {
        // Progress of 30000 of 60000 ms makes the page offer Resume, and the same 30000 ms must
        // reach the player as resume_ms.
        control("""{"action": "progress", "key": "$heist", "posMs": 30000, "durMs": 60000}""")
        openHeist()
        compose.onNodeWithText("PG-13 · Action, Thriller", substring = true).assertExists()
        // Waits for an actor's name, then checks the character from the same cast entry.
        waitFor("Rita Red")
        compose.onNodeWithText("The planner").assertExists()

        compose.onNodeWithText("Resume").performClick()
        // Robolectric records started activities instead of running them, so the last one is read
        // and checked for its class, its single key and its resume position.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(listOf(heist), started.getStringArrayExtra("keys")!!.toList())
        assertEquals(30_000L, started.getLongExtra("resume_ms", 0))
    }

    @Test fun playOnTvMarkWatchedAndDownloadReachTheTvAndThePhone() {
        openHeist()
        compose.onNodeWithText("Play on TV").performClick()
        // Done once the TV's /stats.json reports the heist as playing.
        compose.waitUntil(10_000) { tvGet("/stats.json").optJSONObject("playback")?.optString("title") == "Test Card Heist" }

        compose.onNodeWithText("Mark watched").performClick()
        // Idles the looper so the app's command goes out, then reads the heist's w flag from the
        // TV's library; single fails the test if the key is missing or appears twice.
        compose.waitUntil(10_000) {
            ShadowLooper.idleMainLooper()
            val movies = tvGet("/library.json").getJSONArray("movies")
            (0 until movies.length()).map { movies.getJSONObject(it) }.single { it.getString("key") == heist }.getBoolean("w")
        }
        // The button's label flipping shows that the page took in the new watched state.
        waitFor("Mark unwatched")

        compose.onNodeWithText("Download").performClick()
        // The item is queued the moment Download is tapped, before any service has run.
        assertEquals(listOf(heist), Downloads.items.value.map { it.key })
        val app = RuntimeEnvironment.getApplication()
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        // The service is only recorded as started, so the test builds it from the recorded intent
        // and delivers one start command itself.
        Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1)
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); Downloads.find(heist)?.state == DlState.DONE }
        // The downloaded file must match the library's movie byte for byte.
        assertArrayEquals(File(tmp.root, "library/movies/Test Card Heist (2021).mp4").readBytes(),
            File(Downloads.find(heist)!!.path).readBytes())
        waitFor("Downloaded")

        // Back on the grid the watched movie has left the Unwatched filter.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Unwatched").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Little Sine Wave"), grid())
    }
}
