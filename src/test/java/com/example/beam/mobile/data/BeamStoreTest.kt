/*
 * Runs the data layer's shared stores against a BeamTv server that serves a small temporary
 * library, and checks refresh, connection states, details, episodes, refused commands and
 * downloads. setUp writes one movie with a JSON sidecar and a show of two episodes, starts the
 * server on a free port, then resets every store so that no state carries over between tests. The
 * store resumes its coroutines on the main looper, so tests drive the looper through waitFor until
 * the expected state appears, within 20 s. download() goes through DownloadService, which
 * Robolectric only records as started; it is built here from that intent.
 */
package com.example.beam.mobile.data

import android.app.Application
import android.os.Looper
import beamtv.BeamTv
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

/** The data layer against the stand-in TV (stubs/beam-tv), started here on a free port. */
@RunWith(RobolectricTestRunner::class)
class BeamStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var app: Application
    private lateinit var tv: BeamTv
    private lateinit var pilot: ByteArray

    @Before
    fun setUp() {
        val lib = tmp.newFolder("library")
        fun put(path: String, bytes: ByteArray) = File(lib, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // A 3 000-byte movie; the sidecar's genres, rating, overview and director reappear in the
        // parsed movie and its detail.
        put("movies/Alpha (2001).mp4", Random.nextBytes(3_000))
        put("movies/Alpha (2001).json", """{"g": [28, 53], "imdb": 7.5, "overview": "A test.", "director": "Ann"}""".toByteArray())
        // The pilot's random bytes are kept to compare with the downloaded file; its 300 000 bytes
        // plus the second episode's 2 000 give the show size 302 000.
        pilot = Random.nextBytes(300_000)
        put("shows/Bravo (2010)/S01E01 Pilot.mkv", pilot)
        put("shows/Bravo (2010)/S01E02 Second.mkv", Random.nextBytes(2_000))
        // Port 0 lets the system choose a free port.
        tv = BeamTv(lib, port = 0).start()

        app = RuntimeEnvironment.getApplication()
        BeamStore.app = app
        Downloads.app = app
        Snapshots.app = app
        Downloads.items.value = emptyList()
        // Saved snapshots are cleared so the offline checks see only what this test downloads.
        listOf(Snapshots.movies, Snapshots.shows, Snapshots.episodes, Snapshots.details, Snapshots.syncedAt).forEach { it.clear() }
        BeamStore.offline.value = false
        BeamStore.movies.value = emptyList()
        BeamStore.shows.value = emptyList()
        BeamStore.episodes.value = emptyMap()
        // The home screen of the UI tests loads details too, and a cached one is not fetched again.
        BeamStore.details.value = emptyMap()
        BeamStore.status.value = null
        // Starting at Connecting means waits for Online, WebOff or Offline pass only once a
        // refresh has set them.
        BeamStore.conn.value = Conn.Connecting
        BeamStore.base = tv.base
    }

    @After
    fun tearDown() = tv.stop()

    /** Runs the main looper (where the store's coroutines resume) until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // 20 s limit; sleeping 10 ms between turns gives the server and background threads time to
        // work.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun refreshed(want: Conn) {
        BeamStore.refresh(force = true)
        waitFor("conn $want") { BeamStore.conn.value == want }
    }

    @Test
    fun refreshFillsTheLibraryGoesOnlineAndReadsTheStatus() {
        refreshed(Conn.Online)
        val movie = BeamStore.movies.value.single()
        assertEquals(listOf("movie:Alpha (2001)", "Alpha", "2001", 3_000L), listOf(movie.key, movie.title, movie.year, movie.size))
        assertEquals(listOf(28, 53), movie.genres)
        assertEquals(7.5, movie.imdb, 0.0)
        val show = BeamStore.shows.value.single()
        // Episode count and size come from both episode files: 300 000 + 2 000 bytes.
        assertEquals(listOf("show:Bravo (2010)", "Bravo", "2010", 2, 302_000L), listOf(show.key, show.title, show.year, show.episodeCount, show.size))
        // loadExtra(2), launched beside the refresh, reads what the TV plays.
        waitFor("status") { BeamStore.status.value != null }
        assertEquals(null, BeamStore.status.value!!.playing)
    }

    @Test
    fun dashboardOffGivesWebOff() {
        // With the dashboard off the TV still answers, so the state is WebOff rather than Offline,
        // and the library stays empty.
        tv.dashboard = false
        refreshed(Conn.WebOff)
        assertTrue(BeamStore.movies.value.isEmpty())
    }

    @Test
    fun noTvGivesOffline() {
        // Stopping the server first makes the refresh fail to connect.
        tv.stop()
        BeamStore.refresh(force = true)
        waitFor("offline") { BeamStore.conn.value is Conn.Offline }
        assertFalse("nothing downloaded, nothing saved to show", BeamStore.offline.value)
    }

    @Test
    fun detailAndEpisodesLoad() = runBlocking {
        BeamStore.loadDetail("movie:Alpha (2001)", false)
        val detail = BeamStore.details.value.getValue("movie:Alpha (2001)")
        assertEquals(listOf("A test.", "Ann"), listOf(detail.overview, detail.director))
        val eps = BeamStore.loadEpisodes("show:Bravo (2010)")!!
        assertEquals(listOf("1.1 Pilot 300000", "1.2 Second 2000"), eps.map { "${it.season}.${it.number} ${it.title} ${it.size}" })
        assertEquals(eps, BeamStore.episodes.value["show:Bravo (2010)"])
    }

    @Test
    fun refusedCommandReachesMessages() {
        val got = ArrayList<String>()
        // The unconfined collector is started before the command, so it is already collecting when
        // the message is sent.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { BeamStore.messages.collect { got += it } }
        BeamStore.playOnTv("movie:Nope", "Nope")
        waitFor("message") { got.isNotEmpty() }
        collector.cancel()
        assertEquals(listOf("No such title: movie:Nope"), got)
        // A refused command leaves tvStarting cleared.
        assertEquals(null, BeamStore.tvStarting.value)
    }

    /** Queues the pilot as the app does and lets DownloadService run until the row is DONE. */
    private fun download(before: (Download) -> Unit = {}): Download {
        refreshed(Conn.Online)
        val show = BeamStore.shows.value.single()
        val ep = runBlocking { BeamStore.loadEpisodes(show.key) }!!.first()
        // The row for the first episode, the 300 000-byte pilot.
        val d = Downloads.of(show, ep)!!
        // The hook runs before the row is queued, so a test can leave files in place first.
        before(d)
        Downloads.items.value = listOf(d)
        Downloads.resume(app)
        // resume only asks for the service; Robolectric records the start instead of running it,
        // so the service is created and started below with the same intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1)
        waitFor("download") { Downloads.find(d.key)?.state == DlState.DONE }
        // The service stops itself once the queue is done.
        waitFor("service stop") { shadowOf(service.get()).isStoppedBySelf }
        assertFalse(File(d.path + ".part").exists())
        // The finished file keeps the container's extension, which casting reads.
        return Downloads.find(d.key)!!.also { assertEquals(d.path + ".mkv", it.path) }
    }

    @Test
    fun queuedEpisodeDownloadsAndIsListedOffline() {
        val d = download()
        assertArrayEquals(pilot, File(d.path).readBytes())
        assertEquals(pilot.size.toLong(), Downloads.find(d.key)!!.done)

        tv.stop()
        BeamStore.refresh(force = true)
        // Offline, the library comes from downloads: the show with only its downloaded episode,
        // and no movies since none was downloaded.
        waitFor("saved library") { BeamStore.conn.value is Conn.Offline && BeamStore.offline.value }
        assertEquals(listOf(d.showKey), BeamStore.shows.value.map { it.key })
        assertEquals(listOf(d.key), BeamStore.episodes.value.getValue(d.showKey).map { it.key })
        assertTrue(BeamStore.movies.value.isEmpty())
    }

    @Test
    fun interruptedDownloadResumesFromItsPartWithARange() {
        // What an earlier run left: 100 000 bytes, zeros here so that the result shows which bytes
        // were fetched again.
        val head = ByteArray(100_000)
        // The part file sits at the row's path plus .part, written before the service starts.
        val d = download { File(it.path + ".part").apply { parentFile!!.mkdirs(); writeBytes(head) } }
        // Only bytes past 100 000 come from the server; a full refetch would have replaced the
        // zeros with the pilot's random bytes.
        assertArrayEquals(head + pilot.copyOfRange(head.size, pilot.size), File(d.path).readBytes())
    }
}
