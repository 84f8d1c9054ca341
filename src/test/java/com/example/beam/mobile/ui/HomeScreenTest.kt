/*
 * Checks the home tab two ways. The UI tests build a small library on disk, serve it with BeamTv,
 * post watch progress through report(), write the home settings and launch MainActivity, waiting
 * on text with the main looper idled. They cover the rows, opening a title's page, resuming from
 * the hero, the genre and decade toggles, and the offline fallback to downloads. The last test
 * calls continueItems, heroPicks, taste, weekStats and decadeShelves directly on hand-built
 * movies, shows and history under a fixed HomeClock, and each expected value follows from that
 * data.
 */
package com.example.beam.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import beamtv.BeamTv
import com.example.beam.mobile.MainActivity
import com.example.beam.mobile.data.BeamApi
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.HistoryItem
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show
import com.example.beam.mobile.player.PlayerActivity
import java.io.File
import java.lang.reflect.Modifier
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

/** The home tab as MainActivity shows it, over the stand-in TV; a screen tall enough for every row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h9000dp")
class HomeScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Null until startLibrary runs; a test that stops its own server sets it back to null.
     */
    private var tv: BeamTv? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() = resetStore()

    /**
     * BeamStore and Downloads are global objects, so every flow these tests fill is emptied here.
     */
    @After fun tearDown() {
        scenario?.close()
        tv?.stop()
        Downloads.items.value = emptyList()
        BeamStore.offline.value = false
        BeamStore.movies.value = emptyList()
        BeamStore.shows.value = emptyList()
        BeamStore.history.value = emptyList()
        // The store's view of the library follows these on the main looper, which Robolectric
        // empties between tests: let it catch up first.
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
    }

    /** Three movies of three decades, a show of two episodes and a show of one. */
    private fun startLibrary(): BeamTv {
        // newFolder fails if library already exists, so startLibrary can run only once per test.
        val lib = tmp.newFolder("library")
        // With no json, a 64-byte zero file stands as the media; otherwise the text is written as
        // the title's metadata, with genre ids under g (28 shows as Action below) and a rating
        // under imdb.
        fun put(path: String, json: String = "") = File(lib, path).apply {
            parentFile!!.mkdirs()
            if (json.isEmpty()) writeBytes(ByteArray(64)) else writeText(json)
        }
        put("movies/Alpha (2001).mp4")
        put("movies/Alpha (2001).json", """{"g": [28, 53], "imdb": 7.5}""")
        put("movies/Bravo (1995).mp4")
        put("movies/Bravo (1995).json", """{"g": [35], "imdb": 6.1}""")
        put("movies/Charlie (1987).mp4")
        put("movies/Charlie (1987).json", """{"g": [28], "imdb": 8.0}""")
        put("shows/Delta (2010)/S01E01 Pilot.mkv")
        put("shows/Delta (2010)/S01E02 Second.mkv")
        put("shows/Delta (2010)/show.json", """{"g": [18], "imdb": 8.5}""")
        // Echo has no json file, so it has no genres or rating.
        put("shows/Echo (2015)/S01E01 One.mkv")
        return BeamTv(lib, "Beam TV", 0).start().also { tv = it }
    }

    /** A progress report such as the player sends (the stand-in's media are a minute long). */
    private fun report(tv: BeamTv, key: String, posMs: Long, watched: Boolean) = runBlocking {
        // durMs is fixed at 60,000, so a posMs of 30,000 is halfway and 60,000 is the end.
        val body = JSONObject().put("action", "progress").put("key", key).put("durMs", 60_000).put("posMs", posMs)
        // The TV's reply must carry ok = true or the test fails here.
        assertEquals(true, BeamApi.control(tv.base, body.put("watched", watched)).optBoolean("ok"))
    }

    private fun launch(host: String, genres: Boolean = true, decades: Boolean = true) {
        // commit writes synchronously, so MainActivity reads these values when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("beam_mobile", 0).edit()
            .putBoolean("home_genres", genres).putBoolean("home_decades", decades).commit()
        scenario = launchMain(compose, host)
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        // Idling the looper lets store updates posted there reach the screen before each check.
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun homeShowsTheHeroAndTheRowsTheLibraryFills() {
        val tv = startLibrary()
        // Alpha stopped halfway and a finished first Delta episode give the continue and next-up
        // rows something to show.
        report(tv, "movie:Alpha (2001)", 30_000, watched = false)
        report(tv, "show:Delta (2010)/S01E01", 60_000, watched = true)
        launch(tv.base)
        // Waits on the uppercase text, which is a different label from the row title "Continue
        // watching" checked below.
        waitFor("CONTINUE WATCHING")

        for (row in listOf("Continue watching", "Next up", "Top rated movies", "Top rated shows", "Your week")) {
            compose.onNodeWithText(row).assertExists()
        }
        // The tab bar and the A-Z rows share their names.
        compose.onAllNodesWithText("Movies").assertCountEquals(2)
        compose.onAllNodesWithText("TV Shows").assertCountEquals(2)
    }

    @Test fun aMovieCardOpensItsPage() {
        launch(startLibrary().base)
        waitFor("Charlie")

        // Several nodes can read Charlie; the first clickable one is taken as the card.
        compose.onAllNodes(hasText("Charlie") and hasClickAction())[0].performClick()
        compose.waitForIdle()
        // A title's page is no tab, so no tab bar shows; the back stack holds its key.
        compose.onNodeWithText("Home").assertDoesNotExist()
        // The activity state is saved into a Bundle by hand, and strings() searches it whatever
        // shape the saved back stack takes.
        val saved = Bundle()
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(it, saved) }
        assertTrue("movie:Charlie (1987)" in strings(saved))
    }

    /** Every string in [o], through bundles, collections and the fields of parcelables. */
    private fun strings(o: Any?, depth: Int = 0): List<String> = when {
        // The depth limit of 12 ends the walk on deep or cyclic object graphs.
        o == null || depth > 12 -> emptyList()
        o is String -> listOf(o)
        // Bundle.get is deprecated, but it reads a value of any type.
        @Suppress("DEPRECATION") o is Bundle -> o.keySet().flatMap { strings(o.get(it), depth + 1) }
        o is Array<*> -> o.flatMap { strings(it, depth + 1) }
        o is Collection<*> -> o.flatMap { strings(it, depth + 1) }
        // Reflection reads each non-static field declared on the parcelable's own class, forcing
        // access; inherited fields are not visited.
        o is Parcelable -> o.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
            .flatMap { f -> f.isAccessible = true; strings(f.get(o), depth + 1) }
        else -> emptyList()
    }

    @Test fun playOnTheHeroPickStartsThePlayerAtTheResumePosition() {
        val tv = startLibrary()
        report(tv, "movie:Alpha (2001)", 30_000, watched = false)
        launch(tv.base)
        waitFor("CONTINUE WATCHING")

        compose.onNodeWithText("Resume").performClick()
        var started: Intent? = null
        compose.waitUntil(5_000) {
            ShadowLooper.idleMainLooper()
            // nextStartedActivity hands out each intent once, so the first one found is kept
            // through later polls.
            scenario!!.onActivity { started = started ?: shadowOf(it).nextStartedActivity }
            started != null
        }
        assertEquals(PlayerActivity::class.java.name, started!!.component!!.className)
        assertArrayEquals(arrayOf("movie:Alpha (2001)"), started!!.getStringArrayExtra("keys"))
        // getLongExtra returns -1 when the extra is missing, so 30,000 shows the reported position
        // was passed on.
        assertEquals(30_000L, started!!.getLongExtra("resume_ms", -1))
    }

    @Test fun genresAndDecadesFollowTheHomeSettings() {
        // Genres start off and decades on.
        launch(startLibrary().base, genres = false)
        waitFor("Through the decades")
        compose.onNodeWithText("Genres").assertDoesNotExist()
        // Charlie (1987) fills the 1980s shelf.
        compose.onNodeWithText("1980s").assertExists()

        // The flags are changed on the store after launch, and the screen follows them without a
        // relaunch.
        BeamStore.homeGenres.value = true
        BeamStore.homeDecades.value = false
        compose.onNodeWithText("Through the decades").assertDoesNotExist()
        // Action holds Alpha and Charlie, the most titles, so it comes first; a tile opens the
        // Movies tab on its genre.
        compose.onAllNodesWithText("2 titles")[0].assertExists()
        compose.onNodeWithText("Action").performClick()
        // The genre id reaches the Movies tab through movieGenreRequest.
        assertEquals(28, movieGenreRequest.value)
        compose.onNode(hasText("Movies") and isSelectable()).assertIsSelected()
        // movieGenreRequest is global, so it is set back to -1 once the test is done with it.
        movieGenreRequest.value = -1
    }

    @Test fun offlineHomeListsTheDownloadedTitles() {
        val gone = startLibrary()
        gone.stop()
        // tv is cleared so that tearDown does not stop the server a second time.
        tv = null
        // Bravo is the only downloaded title, marked DONE.
        Downloads.items.value = listOf(
            Download("movie:Bravo (1995)", gone.base, false, "Bravo", "1995", "", 0, 0, "", "", "", false, 64, 64, 64,
                DlState.DONE, "", File(tmp.root, "Bravo.mp4").path, 0, 0, 0, false, 0, false),
        )
        launch(gone.base)
        compose.waitForConn { it is Conn.Offline }
        waitFor("Bravo")

        compose.onNodeWithText("Can't reach the TV · showing your downloads").assertExists()
        compose.onAllNodesWithText("Movies").assertCountEquals(2)
        // Charlie is in the library but was not downloaded, so it stays hidden while offline.
        compose.onNodeWithText("Charlie").assertDoesNotExist()
    }

    // The rules the rows rest on, without the screen.

    private fun movie(key: String, year: String, genres: List<Int>, imdb: Double, watched: Boolean = false, prog: Int = 0) =
        Movie(key, key, year, "local", 1, "", "", "", genres, imdb, -1, watched, prog, 0, 0, false, "", "")

    /**
     * Each show's key doubles as its title.
     */
    private fun show(key: String, genres: List<Int>, imdb: Double, watchedCount: Int) =
        Show(key, key, "2010", "local", 4, 1, "", "", "", genres, "next", imdb, -1, watchedCount, false, 0, false, "", "")

    @Test fun picksWeekAndDecadesComeFromTheLibraryAndHistory() {
        val hour = 3_600_000L
        // now is 20,000 whole days plus 20 hours. h() places each entry daysAgo days back and one
        // hour before that time of day, so each entry lands on its own day.
        val clock = HomeClock(20_000 * 24 * hour + 20 * hour, 0)
        val movies = listOf(movie("Action", "1987", listOf(28), 8.0), movie("Comedy", "1995", listOf(35), 6.0),
            movie("Seen", "1999", listOf(35), 9.0, watched = true), movie("Started", "2001", listOf(28), 5.0, prog = 40))
        val shows = listOf(show("A", listOf(35), 7.0, 1), show("B", listOf(18), 9.0, 0))
        fun h(key: String, title: String, daysAgo: Int, watched: Boolean, prog: Int) =
            HistoryItem(key, title, "", "", "local", watched, prog, clock.now - daysAgo * 24 * hour - hour, "")
        // Newest first, as the TV answers; an episode carries its show's title.
        val history = listOf(h("Started", "Started", 0, false, 40), h("A/2", "A", 1, false, 10),
            h("A/1", "A", 2, true, 0), h("Seen", "Seen", 3, true, 0), h("Old", "Old", 9, true, 0))

        // One continue item a title, a show's from its newest episode; finished titles stay out.
        val cont = continueItems(history, movies, shows)
        // Started is unfinished at 40 and A comes from A/2, its newest episode. Seen is watched,
        // and Old is not among the movies.
        assertEquals(listOf("Started", "A"), cont.map { it.key })
        assertEquals(listOf(false, true), cont.map { it.isShow })
        // Continue first, then unseen movies by taste (comedy was watched most) before rating,
        // then the best rated show not started.
        val picks = heroPicks(cont, movies, shows, taste(history, movies, shows, false), false)
        // Comedy (6.0) comes before Action (8.0) by taste, since Seen and show A both carry genre
        // 35. Seen is left out as watched and Started as already continuing. B is the only show
        // with no watched episodes, while A has one.
        assertEquals(listOf("Started", "A", "Comedy", "Action", "B"), picks.map { it.detailKey })
        // Only the continue picks carry a resume item; the third pick's is null.
        assertEquals(listOf(cont[0], cont[1], null), picks.take(3).map { it.resume })
        assertEquals(listOf("Because you like Comedy", "Picked for you"), picks.slice(2..3).map { it.label })

        val week = weekStats(history, movies, shows, clock)!!
        // Days run oldest to newest, ending today: the entries 3, 2, 1 and 0 days back give one
        // each, and Old, 9 days back, falls outside the week.
        assertEquals(listOf(0, 0, 0, 1, 1, 1, 1), week.dayCounts)
        // Of the four plays in the week, Started and Seen are movies and A/2 and A/1 are episodes.
        // A/1 and Seen are finished, and four days in a row give a streak of 4.
        assertEquals(listOf(4, 2, 2, 2, 4), listOf(week.plays, week.movies, week.episodes, week.finished, week.streak))
        assertEquals(listOf("A", "2"), listOf(week.topShow?.key, week.topShowPlays.toString()))
        // With only the 9-day-old entry, nothing falls in the week, so there are no stats.
        assertEquals(null, weekStats(history.takeLast(1), movies, shows, clock))

        // The years 1987, 1995, 1999 and 2001 fall into three decades. Each share is the decade's
        // count over the four movies, for example 2 / 4 = 0.5 for the 1990s.
        assertEquals(listOf("1980 1 0.25", "1990 2 0.5", "2000 1 0.25"),
            decadeShelves(movies).map { "${it.decade} ${it.count} ${it.share}" })
    }
}
