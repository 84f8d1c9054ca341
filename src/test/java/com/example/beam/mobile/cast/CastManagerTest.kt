/*
 * Tests casting as CastManager runs it, under Robolectric: a DLNA cast that serves a file over
 * HTTP and stops from its notification, the HLS names CastServer answers, how often progress is
 * saved, and how hidden devices are stored. CastManager, CastServer, Dlna and Downloads are shared
 * singletons. setUp points CastManager and Downloads at the Robolectric application, and tearDown
 * ends any cast left active and stops the DLNA TV, so no test inherits another's cast. Coroutines
 * run on the main looper, so tests wait for them with awaitMain.
 */
package com.example.beam.mobile.cast

import android.app.Application
import android.media.MediaFormat
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.setCastHidden
import dlnatv.DlnaTv
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread

/** Casting as the UI starts it (CastManager.stream), with the stand-in DLNA TV as the TV. */
@RunWith(RobolectricTestRunner::class)
class CastManagerTest {
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var app: Application
    /**
     * Set only by the DLNA test; in the others it stays null, so tv?.stop() in tearDown does
     * nothing.
     */
    private var tv: DlnaTv? = null

    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication()
        CastManager.app = app
        Downloads.app = app
    }

    @After fun tearDown() {
        CastManager.active?.let { CastManager.finish(it, false, false) }
        tv?.stop()
    }

    @Test fun dlnaCastServesTheFileResumesAndStopsFromTheNotification() {
        // Each byte is it * 7 truncated to a byte, so a ranged read can be checked against the
        // exact slice of the file.
        val bytes = ByteArray(4096) { (it * 7).toByte() }
        val file = tmp.newFile("film.mp4").apply { writeBytes(bytes) }
        val d = download(file, posMs = 95_000)
        // A TV found by an earlier search, at this machine's address on the network.
        val tv = DlnaTv(host = lanAddress()).start().also { tv = it }
        val found = Dlna.describe(tv.location)!!
        // Registers the described TV under its item id, so the cast can find it as if a search had
        // run.
        Dlna.known[found.item.id] = found

        // Puts CastManager in the state the UI leaves before streaming: an Active cast, a
        // PREPARING status and a started foreground service. Only then is stream launched, as the
        // Active's job.
        val active = CastManager.Active(d, found.item)
        CastManager.active = active
        CastManager.now.value = CastNow(found.item.name, d.playerTitle, CastPhase.PREPARING, 0, 0)
        val service = Robolectric.buildService(CastService::class.java).create().startCommand(0, 1)
        active.job = CastManager.scope.launch { CastManager.stream(active, found.item, app, file) }

        // The TV fetched the published URL and plays, from the download's own position.
        awaitMain { CastManager.now.value?.let { it.phase == CastPhase.PLAYING && it.posMs >= 95_000 } == true }
        assertTrue(tv.uri, tv.uri.startsWith("http://${found.host}:${CastServer.server!!.localPort}/t/") && tv.uri.endsWith("/video.mp4"))
        val c = URL(tv.uri).openConnection() as HttpURLConnection
        // The range is inclusive, 100 to 199 or 100 bytes, so the 206 answer is compared with
        // copyOfRange(100, 200), whose end is exclusive.
        c.setRequestProperty("Range", "bytes=100-199")
        assertEquals(206, c.responseCode)
        assertEquals("bytes 100-199/4096", c.getHeaderField("Content-Range"))
        assertEquals("bytes", c.getHeaderField("Accept-Ranges"))
        assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"))
        assertArrayEquals(bytes.copyOfRange(100, 200), c.inputStream.use { it.readBytes() })

        // The notification's Stop action finishes the cast: the TV stops and nothing is served.
        val stop = shadowOf(shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent).savedIntent
        Robolectric.buildService(CastService::class.java, stop).create().startCommand(0, 2)
        // These asserts run straight after startCommand without waiting, so finishing clears this
        // state synchronously; only the TV's STOPPED state is awaited.
        assertNull(CastManager.active)
        assertNull(CastManager.now.value)
        assertTrue(CastServer.titles.isEmpty())
        assertNull(CastServer.server)
        awaitMain { tv.state == "STOPPED" }
    }

    @Test fun hlsNamesAnswerFromTheServedSource() {
        val file = tmp.newFile("film.mkv")
        val fmt = MediaFormat.createVideoFormat("video/avc", 1280, 720)
        val video = Track(0, "video/avc", fmt, false)
        val hls = HlsSource(CastPlan(Probe(file, 4_000_000, video, emptyList()), video, VMode.PASS, null, AMode.PASS, false))
        // With these two bounds the playlist names v1.m4s, and v2.m4s past them is refused.
        hls.bounds = longArrayOf(0, 2_000_000)
        hls.videoCfg = VideoConfig("avc1", "avcC", "avc1.64001f", byteArrayOf(1, 0x64, 0, 0x1f, -1, -31, 0, 0, 1, 0, 0))
        // Port 0 takes a free port. serve runs on a daemon thread, which cannot keep the JVM
        // alive, and the socket is closed at the end.
        val socket = ServerSocket(0)
        CastServer.server = socket
        thread(isDaemon = true) { CastServer.serve(socket) }
        val base = "http://127.0.0.1:${socket.localPort}/t/${CastServer.publish(Served(file, "video/mp4", hls, null))}/"

        assertEquals(hls.master(), String(get(base + "master.m3u8")!!))
        // The master names video.m3u8, which names its init segment and segments by what the server answers.
        assertTrue("\nvideo.m3u8\n" in hls.master())
        val playlist = String(get(base + "video.m3u8")!!)
        assertEquals(hls.playlist("vinit.mp4", "v"), playlist)
        assertTrue(playlist, "URI=\"vinit.mp4\"" in playlist && "\nv1.m4s\n" in playlist)
        assertArrayEquals(hls.videoInit(), get(base + "vinit.mp4"))
        // A segment past the bounds, an unknown name and an unpublished id all answer something
        // other than 200, so get returns null.
        assertNull(get(base + "v2.m4s"))
        assertNull(get(base + "other"))
        assertNull(get(base.replace("/t/", "/t/x") + "master.m3u8"))
        socket.close()
    }

    @Test fun progressIsSavedAtMostEveryTenSeconds() {
        val d = download(tmp.newFile("film.mp4"), posMs = 0)
        Downloads.items.value = listOf(d)
        val device = CastDeviceItem("cast:den", "Den", "Google Cast", true)
        val active = CastManager.Active(d, device)
        CastManager.active = active
        CastManager.now.value = CastNow(device.name, d.playerTitle, CastPhase.PLAYING, 0, 0)
        // The Cast framework reports progress about once a second.
        val progress = CastProgressListener(active)
        // Worked numbers: 30 s pass first, and 5_000 is saved. After 9 s more, 14_000 updates only
        // the live status. After 1 s more, 10 s since the save, 15_000 is saved with the duration
        // of 600_000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        progress.onProgressUpdated(5_000, 600_000)
        assertEquals(5_000, Downloads.find(d.key)!!.posMs)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9))
        progress.onProgressUpdated(14_000, 600_000)
        assertEquals(14_000, CastManager.now.value!!.posMs)
        assertEquals(5_000, Downloads.find(d.key)!!.posMs)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        progress.onProgressUpdated(15_000, 600_000)
        assertEquals(15_000, Downloads.find(d.key)!!.posMs)
        assertEquals(600_000, Downloads.find(d.key)!!.durMs)
    }

    @Test fun aHiddenDeviceIsSavedAndReadBack() {
        // hidden maps a device id to its name, and setCastHidden writes each pair into the
        // "cast_hidden" string set of the "beam_mobile" preferences.
        CastManager.hidden.update { it + ("uuid:tv1" to "Living Room TV") }
        setCastHidden(app, CastManager.hidden.value)
        // BeamApplication reads the set back as "id\tname" entries.
        assertEquals(setOf("uuid:tv1\tLiving Room TV"), app.getSharedPreferences("beam_mobile", 0).getStringSet("cast_hidden", null))
    }

    /**
     * A finished (DONE) Download of the file, with the file's length in both size fields and the
     * given resume position. The other fields are empty, false or zero.
     */
    private fun download(file: File, posMs: Long) = Download(
        "movie:1", "", false, "Film", "2001", "", 0, 0, "", "", "", false, 0, file.length(), file.length(),
        DlState.DONE, "", file.path, 0, posMs, 0, false, 0, false,
    )

    /**
     * Returns the body only for status 200. Any other status gives null, and the HLS test relies
     * on that for refused names.
     */
    private fun get(url: String): ByteArray? {
        val c = URL(url).openConnection() as HttpURLConnection
        return if (c.responseCode == 200) c.inputStream.use { it.readBytes() } else null
    }
}
