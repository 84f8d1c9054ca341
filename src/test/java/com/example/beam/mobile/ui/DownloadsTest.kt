/*
 * Exercises the Downloads tab end to end. openDownloads launches MainActivity online against a
 * BeamTv serving tmp.root, fills Downloads.items with rows built by row(), and switches to the
 * tab. The first test runs DownloadService by hand, pauses the movie mid-transfer and resumes it
 * from its .part file. The second starts from finished rows and checks playing an episode together
 * with the ones after it, the cast button's toggle, removal and the empty state. until() idles the
 * main looper between polls so that work posted there reaches both Downloads and the screen.
 */
package com.example.beam.mobile.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import beamtv.BeamTv
import com.example.beam.mobile.MainActivity
import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.DownloadService
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The Downloads tab from MainActivity, its rows fetched from the stand-in TV by DownloadService. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1600dp")
class DownloadsTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var tv: BeamTv
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Read on each use, so it is always the running test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private val movie = "movie:Big Reel (2008)"
    private fun ep(n: Int) = "show:Tiny Show/S01E0$n"
    /**
     * The movie's source file in the served library; the test writes it and later compares the
     * download against it.
     */
    private val reel get() = File(tmp.root, "library/movies/Big Reel (2008).mp4")

    @Before fun setUp() {
        // Downloads.items is global and is emptied both here and in tearDown, so rows from another
        // test never show.
        resetStore()
        Downloads.items.value = emptyList()
        tv = startTv(tmp.root, movies = mapOf("Big Reel (2008)" to ""))
        // A movie of 1 MB, many reads long, and a show of three short episodes.
        reel.writeBytes(ByteArray(1 shl 20) { (it % 251).toByte() })
        // Each episode is 64 bytes of its own number, 1 to 3. The movie above is 1 shl 20 =
        // 1,048,576 bytes of a repeating pattern rather than zeros, so bytes taken from a wrong
        // offset would not match.
        for (n in 1..3) File(tmp.root, "library/shows/Tiny Show/S01E0$n Part $n.mp4").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(64) { n.toByte() })
        }
    }

    @After fun tearDown() {
        scenario?.close()
        tv.stop()
        Downloads.items.value = emptyList()
        // CastManager.enabled is global, and the second test switches it off.
        CastManager.enabled.value = true
    }

    /** Starts the app on the TV with [rows] as its downloads, then opens the Downloads tab. */
    private fun openDownloads(rows: () -> List<Download>) {
        scenario = launchMain(compose, host = tv.base)
        compose.waitForConn { it == Conn.Online }
        // Rows are set only once the app is online, and before the tab opens.
        Downloads.items.value = rows()
        compose.onNode(hasText("Downloads") and isSelectable()).performClick()
        compose.waitForIdle()
    }

    /**
     * n = 0 builds the 1 MB movie row; any other n builds 64-byte episode n of Tiny Show, titled
     * Part n. make can return null, which !! turns into a test error, and addedAt is taken from at
     * (1 to 3 here).
     */
    private fun row(key: String, n: Int, at: Long) = (if (n == 0) Downloads.make(key, false, "Big Reel", "2008", "", 0, 0, "", "", false, 1L shl 20)
        else Downloads.make(key, true, "Tiny Show", "", "show:Tiny Show", 1, n, "Part $n", "", false, 64))!!.copy(addedAt = at)

    /**
     * Polls for up to 10 s, idling the main looper before each check so posted work lands first.
     */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); done() }

    /**
     * substring = true also matches text inside longer labels such as "Paused · …".
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the DownloadService that [intent] starts, as the system would. */
    private fun runService(intent: android.content.Intent?) =
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()

    @Test fun queuedDownloadsShowProgressPauseResumeFromPartAndMoveToTheirGroups() {
        openDownloads { listOf(row(movie, 0, 1), row(ep(1), 1, 2), row(ep(2), 2, 3)) }
        until { shown("In progress") }
        // All three rows wait as Queued before any service runs.
        assertEquals(3, compose.onAllNodesWithText("Queued").fetchSemanticsNodes().size)

        // While the test holds the TV, it sends nothing: the movie's transfer waits for its answer
        // and is paused there, so it stops after its first read.
        val first = synchronized(tv) {
            // With a null intent the service starts on the queued rows; flags 0 and start id 1 go
            // to onStartCommand.
            val service = runService(null)
            until { Downloads.find(movie)!!.state == DlState.RUNNING }
            // The first Pause button belongs to the movie, the row that is running.
            compose.onAllNodesWithContentDescription("Pause download")[0].performClick()
            service
        }
        // The episodes are fetched next and move to their show's group.
        until { shadowOf(first).isStoppedBySelf }
        // Waiting above until the service had stopped itself marks the run as over before the
        // movie's row is read back.
        val d = Downloads.find(movie)!!
        val part = File(d.path + ".part")
        assertEquals(DlState.PAUSED, d.state)
        // A paused download has only its .part file; the final path does not exist yet.
        assertFalse(File(d.path).exists())
        val kept = part.length().toInt()
        // Some bytes arrived, but fewer than all 1,048,576.
        assertTrue(kept in 1 until (1 shl 20))
        // The two finished episodes now sit in their show's group, next to the paused movie.
        until { shown("Paused · ") && shown("2 episodes") }
        assertTrue(shown("Part 1") && shown("Part 2"))

        // What the .part holds is kept: the rest comes from where it ends.
        part.writeBytes(ByteArray(kept) { 7 })
        // The .part was refilled with 7s at the same length, so the comparison below shows whether
        // resuming appends from offset kept or fetches those bytes again.
        compose.onNodeWithContentDescription("Resume download").performClick()
        // Resume starts DownloadService through the application, and the test then runs it with
        // that intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        runService(started)
        until { Downloads.find(movie)!!.state == DlState.DONE }
        val got = File(Downloads.find(movie)!!.path).readBytes()
        // The first kept bytes are still the 7s and the rest equals the source from offset kept,
        // so the transfer restarted at the .part's length.
        assertArrayEquals(ByteArray(kept) { 7 }, got.copyOfRange(0, kept))
        assertArrayEquals(reel.readBytes().copyOfRange(kept, 1 shl 20), got.copyOfRange(kept, got.size))
        // The done movie shows its year and size, and no in-progress group is left.
        until { shown("2008 · 1 MB") }
        assertFalse(shown("In progress"))
    }

    @Test fun finishedEpisodePlaysWithTheNextOnesRemoveDeletesAndEmptyStateOpensMovies() {
        // Each finished row gets a 64-byte file at its path, as a completed download would leave.
        openDownloads {
            (1..3).map { n ->
                row(ep(n), n, n.toLong()).copy(state = DlState.DONE)
                    .also { File(it.path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) } }
            }
        }
        until { shown("Part 3") }
        // A finished row offers casting only while casting is on (Settings › Casting).
        assertEquals(3, compose.onAllNodesWithContentDescription("Cast to a TV").fetchSemanticsNodes().size)
        CastManager.enabled.value = false
        // The buttons disappear as soon as the flag changes, without a relaunch.
        compose.onAllNodesWithContentDescription("Cast to a TV").assertCountEquals(0)
        compose.onNodeWithText("Part 2").performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // Tapping Part 2 plays from that episode to the end of the show: keys 2 and 3, not 1.
        assertEquals(listOf(ep(2), ep(3)), play.getStringArrayExtra("keys")!!.toList())

        // The row is captured before removal, because find returns null afterwards.
        val third = Downloads.find(ep(3))!!
        // The More buttons follow the row order, so index 2 belongs to Part 3.
        compose.onAllNodesWithContentDescription("More")[2].performClick()
        compose.onNodeWithText("Remove download").performClick()
        compose.waitForIdle()
        assertNull(Downloads.find(ep(3)))
        // Removing the row also deletes its file.
        assertFalse(File(third.path).exists())
        assertFalse(shown("Part 3"))

        // Index 0 twice removes the two remaining episodes, leaving the list empty.
        repeat(2) {
            compose.onAllNodesWithContentDescription("More")[0].performClick()
            compose.onNodeWithText("Remove download").performClick()
            compose.waitForIdle()
        }
        until { shown("Nothing downloaded yet") }
        assertTrue(shown("Tap Download"))
        compose.onNodeWithText("Browse movies").performClick()
        compose.waitForIdle()
        // Browse movies switches to the Movies tab.
        compose.onNode(hasText("Movies") and isSelectable()).assertIsSelected()
    }
}
