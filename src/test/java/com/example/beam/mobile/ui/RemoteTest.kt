package com.example.beam.mobile.ui

import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.core.view.children
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import beamtv.BeamTv
import com.example.beam.mobile.MainActivity
import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.cast.Dlna
import com.example.beam.mobile.cast.lanAddress
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import dlnatv.DlnaTv
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The remote from MainActivity: Play on TV on the movie page, the bar and sheet working the
 * stand-in Beam TV, and the cast picker casting a download to the stand-in DLNA TV.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var tv: BeamTv
    private var dlnaTv: DlnaTv? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        resetStore()
        tv = startTv(tmp.root)
    }

    @After fun tearDown() {
        CastManager.active?.let { CastManager.finish(it, false, false) }
        CastManager.picking.value = null
        Dlna.devices.value = emptyList()
        Downloads.items.value = emptyList()
        scenario?.close()
        ShadowLooper.idleMainLooper()
        dlnaTv?.stop()
        tv.stop()
        BeamStore.tvPlaying.value = null
        BeamStore.tvStarting.value = null
    }

    @Test fun playOnTvShowsTheBarAndTheSheetPausesSeeksAndStopsTheTv() {
        scenario = launchMain(compose, tv.base)
        compose.waitForConn { it == Conn.Online }

        compose.onNode(hasText("Movies") and isSelectable()).performClick()
        waitFor { exists(hasText("Alpha")) }
        compose.onNodeWithText("Alpha").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Play on TV"))

        // While the app is paused nothing polls the TV, so the bar says the title starts until the
        // resume. (The test's finders see only a resumed activity: the paused one is read directly.)
        scenario!!.moveToState(Lifecycle.State.STARTED)
        nodesWhilePaused().single { "Play on TV" in it.texts() }.config[SemanticsActions.OnClick].action!!()
        waitFor { BeamStore.tvStarting.value == "Alpha" }
        waitFor { nodesWhilePaused().any { it.texts().containsAll(listOf("Alpha", "Starting on the TV…")) } }
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        val playing = hasText("Alpha") and hasText("On the TV · Playing · Local drive")
        waitFor { exists(playing) }
        assertEquals("playing", playback()!!.getString("state"))

        // The bar opens the sheet; its play/pause and +30 s reach the TV, and the next status shows them.
        compose.onNode(playing).performClick()
        val sheet = hasAnyAncestor(hasAnyDescendant(hasText("Stop")))
        compose.onNode(hasContentDescription("Play or pause") and sheet).performClick()
        waitFor { playback()?.getString("state") == "paused" }
        waitFor { exists(hasText("On the TV · Paused · Local drive") and sheet) }
        val at = playback()!!.getLong("posMs")
        compose.onNode(hasContentDescription("Forward 30 seconds") and sheet).performClick()
        waitFor { playback()?.getLong("posMs") == at + 30_000 }
        waitFor { BeamStore.tvPlaying.value?.posMs == at + 30_000 }
        val shown = (at + 30_000).toFloat() / playback()!!.getLong("durMs")
        waitFor { exists(SemanticsMatcher("seek bar at $shown") { n -> n.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { abs(it.current - shown) < 0.001f } == true }) }

        // Stop stops the TV, closes the sheet and clears the bar.
        compose.onNodeWithText("Stop").performClick()
        waitFor { playback() == null }
        waitFor { !exists(hasText("On the TV", substring = true)) }
        assertFalse(exists(hasText("Stop")))
    }

    @Test fun castOnADownloadOpensThePickerAndAPickShowsTheCastInTheBar() {
        val dlna = DlnaTv(host = lanAddress()).start().also { dlnaTv = it }
        val file = tmp.newFile("film.mp4").apply {
            writeBytes(ByteArray(4096))
            val format = MediaFormat.createVideoFormat("video/avc", 1280, 720)
            format.setLong(MediaFormat.KEY_DURATION, 40_000_000L)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(0))
        }
        val d = Download(
            "movie:Alpha (2001)", tv.base, false, "Alpha", "2001", "", 0, 0, "", "", "", false, 0, file.length(),
            file.length(), DlState.DONE, "", file.path, 0, 0, 0, false, 0, false,
        )
        Downloads.items.value = listOf(d)
        scenario = launchMain(compose, tv.base)
        compose.waitForConn { it == Conn.Online }

        // A search stands running: SSDP reaches the TV only inside the README's network namespace,
        // so here the TV's description is read as the search reads each answer's LOCATION.
        Dlna.job = Job()
        CastManager.pick(d)
        waitFor { exists(hasText("Looking for TVs…")) }
        compose.onNodeWithText("Cast to a TV").assertExists()
        val found = Dlna.describe(dlna.location)!!
        Dlna.devices.update { it + found }
        waitFor { exists(hasText("Looking for more…")) }

        compose.onNode(hasText("Living Room TV") and hasAnyAncestor(hasAnyDescendant(hasText("Cast to a TV")))).performClick()
        waitFor { exists(hasText("Alpha") and hasText("Living Room TV · Playing")) }
        assertEquals("PLAYING", dlna.state)
        assertFalse(exists(hasText("Cast to a TV")))
    }

    /** What the stand-in Beam TV says it plays, as /stats.json gives it. */
    private fun playback(): JSONObject? = JSONObject(URL(tv.base + "/stats.json").readText()).optJSONObject("playback")

    /** All that the activity shows, read from its compose view. */
    private fun nodesWhilePaused(): List<SemanticsNode> {
        var all = emptyList<SemanticsNode>()
        scenario!!.onActivity { a ->
            fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children ?: emptySequence()).flatMap { views(it) }
            fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap { nodes(it) }
            all = nodes(views(a.window.decorView).filterIsInstance<ViewRootForTest>().first().semanticsOwner.rootSemanticsNode).toList()
        }
        return all
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun exists(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    // The app's commands and casts answer on the main looper, which Robolectric runs only when asked.
    private fun waitFor(done: () -> Boolean) =
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); done() }
}
