package com.example.beam.mobile.cast

import android.app.Application
import android.media.MediaFormat
import android.os.Looper
import beamtv.BeamTv
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.ui.TvRemoteItem
import dlnatv.DlnaTv
import java.io.File
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Casting a download to the stand-in DLNA TV as the user does it: the Cast action (CastManager.pick),
 * the TV in the picker, the picker's pick (CastManager.stream), then the remote; the stand-in Beam TV
 * takes the progress.
 */
@RunWith(RobolectricTestRunner::class)
class DlnaCastTest {
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var app: Application
    private lateinit var beamTv: BeamTv
    private var tv: DlnaTv? = null
    private val messages: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val listening = CoroutineScope(Dispatchers.Unconfined).launch { BeamStore.messages.collect { messages += it } }

    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication()
        CastManager.app = app
        Downloads.app = app
        val library = tmp.newFolder("library")
        File(library, "movies").mkdir()
        File(library, "movies/Film (2001).mp4").writeBytes(ByteArray(16))
        beamTv = BeamTv(library, port = 0).start()
    }

    @After fun tearDown() {
        CastManager.active?.let { CastManager.finish(it, false, false) }
        listening.cancel()
        Dlna.devices.value = emptyList()
        // The merged device list resumes on the main looper; run it before the next test clears the looper.
        shadowOf(Looper.getMainLooper()).idle()
        tv?.stop()
        beamTv.stop()
    }

    @Test fun aCastPlaysOnTheTvFollowsTheRemoteAndMarksTheTitleWatchedAtItsEnd() {
        val tv = DlnaTv(host = lanAddress()).start().also { tv = it }
        val d = cast(video("film.mp4", 40_000), tv)
        val active = CastManager.active!!

        // The TV took the URL of the phone's server at the phone's address facing it, and plays once it fetched it.
        awaitMain { CastManager.now.value?.phase == CastPhase.PLAYING }
        val renderer = active.renderer!!
        assertEquals("PLAYING", tv.state)
        assertTrue(tv.uri, tv.uri.startsWith("http://${renderer.host}:${CastServer.server!!.localPort}/t/") && tv.uri.endsWith("/video.mp4"))
        // The position the TV reports reaches the Beam TV.
        awaitMain { history(beamTv.base, d.key)?.let { it.optInt("prog") > 0 && !it.optBoolean("w") } == true }

        // Pause, seek and play from the remote (ui/TvRemoteItem) reach the TV.
        TvRemoteItem.castAction("toggle", null)
        awaitMain { tv.state == "PAUSED_PLAYBACK" && CastManager.now.value?.phase == CastPhase.PAUSED }
        CastManager.seekTo(active, 36_000)
        awaitMain { runBlocking { Dlna.position(renderer) }?.first == 36_000L }
        TvRemoteItem.castAction("toggle", null)
        awaitMain { tv.state == "PLAYING" }

        // The TV plays to the end of the 40 s track and stops: the title is watched here and on the Beam TV.
        awaitMain { CastManager.active == null }
        assertNull(CastManager.now.value)
        assertTrue(Downloads.find(d.key)!!.watched)
        awaitMain { history(beamTv.base, d.key)?.optBoolean("w") == true }
        assertTrue(messages.toString(), messages.isEmpty())
    }

    @Test fun stopFromTheRemoteStopsTheTvAndKeepsThePosition() {
        val tv = DlnaTv(host = lanAddress()).start().also { tv = it }
        val d = cast(video("film.mp4", 20_000), tv)
        awaitMain { CastManager.now.value.let { it != null && it.phase == CastPhase.PLAYING && it.posMs >= 2_000 } }

        // The remote's Stop (ui/TvRemoteItem).
        val pos = CastManager.active!!.posMs
        CastManager.finish(CastManager.active!!, false, true, false)
        assertNull(CastManager.now.value)
        awaitMain { tv.state == "STOPPED" }
        assertFalse(Downloads.find(d.key)!!.watched)
        assertEquals(pos, Downloads.find(d.key)!!.posMs)
        awaitMain { history(beamTv.base, d.key)?.optInt("prog") == (pos * 100 / 20_000).toInt() }
    }

    @Test fun aTvThatRefusesTheTypeGivesTheMessage() {
        val tv = DlnaTv(sink = "http-get:*:video/mp4:*", host = lanAddress()).start().also { tv = it }
        cast(video("film.mkv", 20_000), tv)
        awaitMain { CastManager.active == null }
        assertEquals(listOf("Living Room TV didn't take the video. On Samsung TVs, choose Allow when the TV asks."), messages)
        assertNull(CastManager.now.value)
        assertEquals("NO_MEDIA_PRESENT", tv.state)
    }

    /** The Cast action on the finished download, the TV found, and the picker's pick (ui/BeamAppFunctions). */
    private fun cast(file: File, tv: DlnaTv): Download {
        val d = Download(
            "movie:Film (2001)", beamTv.base, false, "Film", "2001", "", 0, 0, "", "", "", false, 0, file.length(),
            file.length(), DlState.DONE, "", file.path, 0, 0, 0, false, 0, false,
        )
        Downloads.items.value = listOf(d)
        // A search stands running: SSDP reaches the TV only inside the README's network namespace, so here
        // the TV's description is read as the search reads each answer's LOCATION.
        Dlna.job = Job()
        CastManager.pick(d)
        val r = Dlna.describe(tv.location)!!
        Dlna.devices.update { it + r }
        awaitMain { r.item in CastManager.devices.value }

        CastManager.picking.value = null
        Dlna.job?.cancel()
        Dlna.job = null
        val active = CastManager.Active(d, r.item)
        CastManager.active = active
        CastManager.now.value = CastNow(r.item.name, d.playerTitle, CastPhase.PREPARING, 0, 0)
        active.job = CastManager.scope.launch { CastManager.stream(active, r.item, app, file) }
        return d
    }

    /** A file whose one video track Android's reader gives this duration. */
    private fun video(name: String, durMs: Long): File = tmp.newFile(name).apply {
        writeBytes(ByteArray(4096))
        val format = MediaFormat.createVideoFormat("video/avc", 1280, 720)
        format.setLong(MediaFormat.KEY_DURATION, durMs * 1000)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(0))
    }

}
