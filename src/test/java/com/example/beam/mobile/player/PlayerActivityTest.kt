/*
 * Drives PlayerActivity under Robolectric against a BeamTv that serves silent WAV files which
 * setUp writes into a temporary library, with BeamStore pointed at its address. Each test taps
 * Play through PlayActions on a plain Activity. started() then turns the intent that call fired
 * into a created PlayerActivity. The tests check the player's queue, start position and title, let
 * playback run out, and wait with awaitMain until the TV reports the titles watched. The
 * StereoOnlyAudioTrack shadow refuses tracks of more than two channels, which drives the player's
 * channel-limit fallback.
 */
package com.example.beam.mobile.player

import android.app.Activity
import android.app.Application
import android.media.AudioTrack
import android.net.Uri
import android.os.Parcel
import beamtv.BeamTv
import com.example.beam.mobile.cast.awaitMain
import com.example.beam.mobile.data.BeamApi
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Parse
import com.example.beam.mobile.data.Show
import com.example.beam.mobile.ui.PlayActions
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

/** The in-app player as PlayActions starts it, playing from the stand-in Beam TV. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * Holds the library folder; JUnit deletes it after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var app: Application
    private lateinit var tv: BeamTv
    /** The app's screen that Play is tapped on. */
    private lateinit var screen: Activity

    /**
     * Downloads.app and BeamStore.base are global, so both are set before anything plays; tv.base,
     * read after start(), is the address every request in these tests goes to.
     */
    @Before fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Downloads.app = app
        val lib = tmp.newFolder("library")
        File(lib, "movies").mkdirs()
        File(lib, "shows/Quiet").mkdirs()
        // 8 kHz mono for 5 s: 8 × 5,000 × 1 × 2 = 80,000 sample bytes after the 44-byte header.
        wav(File(lib, "movies/Tone (2020).wav"), 1, 5_000)
        // Eight channels make this track wider than StereoOnlyAudioTrack accepts; 8 × 1,000 × 8 ×
        // 2 = 128,000 sample bytes.
        wav(File(lib, "movies/Surround (2021).wav"), 8, 1_000)
        // The files come out as S01E01 Pilot, S01E02 Second and S01E03 Third, half a second each.
        for ((i, name) in listOf("Pilot", "Second", "Third").withIndex()) wav(File(lib, "shows/Quiet/S01E0${i + 1} $name.wav"), 1, 500)
        tv = BeamTv(lib, "Beam TV", 0).start()
        BeamStore.base = tv.base
        screen = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * BeamStore.base and the shadow's tried list are static, so they are cleared here; otherwise
     * the next test would start with this one's server address and channel counts.
     */
    @After fun tearDown() {
        tv.stop()
        BeamStore.base = ""
        StereoOnlyAudioTrack.tried.clear()
    }

    @Test fun aMovieStreamsFromTheTvAtItsPositionAndEndsWatched() {
        // Tells the TV the movie stopped at 2 s of 5 s, so a play with restart = false should
        // resume there.
        runBlocking { BeamApi.control(tv.base, JSONObject().put("action", "progress").put("key", TONE).put("posMs", 2_000).put("durMs", 5_000)) }
        PlayActions.movie(screen, movie(TONE), restart = false)

        // The player exists after create() alone, so its item and position are checked before
        // playback starts.
        val controller = started()
        val player = controller.get().player!!
        // The stream address is the TV base, then /s/, then the key as Downloads.b64 encodes it.
        assertEquals(Uri.parse("${tv.base}/s/${Downloads.b64(TONE)}"), player.currentMediaItem!!.localConfiguration!!.uri)
        assertEquals(2_000, player.currentPosition)
        assertEquals("Tone", controller.get().titleView.text.toString())

        // It plays to its end: the player closes and the TV has the movie watched.
        controller.start().resume()
        // start() and resume() let the remaining 3 s play out; awaitMain waits until the activity
        // finishes, then until a fresh library read through movie() shows the movie watched.
        awaitMain { controller.get().isFinishing }
        awaitMain { movie(TONE).watched }
    }

    @Test fun anEpisodeQueueLinesUpKeysAndTitlesAndEachEndingReachesTheTv() {
        // The served library holds exactly one show, Quiet; single() fails otherwise.
        val show = library().second.single()
        val eps = runBlocking { BeamStore.loadEpisodes(show.key) }!!
        // Index 1 starts at the second episode, so only episodes 2 and 3 are queued.
        PlayActions.episodes(screen, show, eps, 1)

        val activity = started().start().resume().get()
        val player = activity.player!!
        // Each item's mediaId is its episode's key, in episode order.
        assertEquals(listOf(eps[1].key, eps[2].key), List(player.mediaItemCount) { player.getMediaItemAt(it).mediaId })
        assertEquals(listOf("Quiet · S1 E2 · Second", "Quiet · S1 E3 · Third"),
            List(player.mediaItemCount) { player.getMediaItemAt(it).mediaMetadata.title.toString() })
        // Queued episodes stream from the TV under /s/ and their encoded key, the same way the
        // movie does.
        assertEquals(Uri.parse("${tv.base}/s/${Downloads.b64(eps[2].key)}"), player.getMediaItemAt(1).localConfiguration!!.uri)

        // The second episode ran into the third, whose title shows until the queue ends.
        awaitMain { activity.isFinishing }
        assertEquals("Quiet · S1 E3 · Third", activity.titleView.text.toString())
        // Only the two episodes that played end watched; the first, which was skipped, stays
        // unwatched.
        awaitMain { runBlocking { BeamStore.loadEpisodes(show.key) }!!.map { it.watched } == listOf(false, true, true) }
    }

    /**
     * The shadow applies to this test only.
     */
    @Config(shadows = [StereoOnlyAudioTrack::class])
    @Test fun anOutputThatRefusesTheChannelsStepsTheLimitDownTo8Then6Then2() {
        PlayActions.movie(screen, movie(SURROUND), restart = true)

        val activity = started().start().resume().get()
        awaitMain { activity.isFinishing }
        // Each limit was tried before the next, and stereo, which the output takes, played to the end.
        assertEquals(listOf(8, 6, 2), StereoOnlyAudioTrack.tried.distinct())
        // distinct() collapses repeated attempts at the same width, leaving the order 8, 6, 2. The
        // limit that worked stays on the activity and is saved under limitKey in the
        // audio_fallback preferences; had nothing been saved, getInt would return its default of
        // 8.
        assertEquals(2, activity.fallback.channelLimit)
        assertEquals(2, app.getSharedPreferences("audio_fallback", 0).getInt(activity.fallback.limitKey, 8))
        // The step-down happens without any dialog being shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        awaitMain { movie(SURROUND).watched }
    }

    /** An audio output that takes at most two channels: a wider AudioTrack fails to initialise. */
    @Implements(AudioTrack::class)
    class StereoOnlyAudioTrack : ShadowAudioTrack() {
        /**
         * Counts the bits set in channelMask to get the channel count of each setup attempt, for
         * example 8 for an eight-channel mask and 2 for stereo.
         */
        @Implementation
        override fun native_setup(
            audioTrack: Any?, attributes: Any?, sampleRate: IntArray?, channelMask: Int, channelIndexMask: Int,
            audioFormat: Int, bufferSize: Int, mode: Int, sessionId: IntArray?, attributionSource: Parcel,
            nativeAudioTrack: Long, offload: Boolean, encapsulationMode: Int, tunerConfiguration: Any?, opPackageName: String,
        ): Int {
            tried += Integer.bitCount(channelMask)
            // Above two channels it returns -20 without calling the real setup, so the track fails
            // to initialise; narrower tracks go through to ShadowAudioTrack.
            if (Integer.bitCount(channelMask) > 2) return -20
            return super.native_setup(audioTrack, attributes, sampleRate, channelMask, channelIndexMask, audioFormat, bufferSize,
                mode, sessionId, attributionSource, nativeAudioTrack, offload, encapsulationMode, tunerConfiguration, opPackageName)
        }

        companion object {
            /**
             * A thread-safe list shared by every shadow instance; tearDown clears it.
             */
            val tried = CopyOnWriteArrayList<Int>()
        }
    }

    /** The activity PlayActions started, created. */
    private fun started(): ActivityController<PlayerActivity> {
        // nextStartedActivity hands over the intent PlayActions started from screen. Only create()
        // is called, so each test decides when to start and resume.
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).create()
    }

    /**
     * Reads /library.json from the TV and parses it into movies and shows; every call reads fresh,
     * which is how the tests see watched flags change.
     */
    private fun library(): Pair<List<Movie>, List<Show>> = runBlocking { Parse.library(BeamApi.get(tv.base, "/library.json", 5_000)) }

    /**
     * single fails the test unless exactly one movie has the key.
     */
    private fun movie(key: String) = library().first.single { it.key == key }

    private companion object {
        const val TONE = "movie:Tone (2020)"
        const val SURROUND = "movie:Surround (2021)"

        /** A silent 16-bit PCM WAV file of [channels] channels at 8 kHz, [ms] long. */
        fun wav(f: File, channels: Int, ms: Int) {
            // Sample bytes are 8 samples per ms × ms × channels × 2 bytes; mono for 500 ms gives
            // 8,000.
            val data = 8 * ms * channels * 2
            val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            // Writes the standard 44-byte RIFF/WAVE header: RIFF size 36 + data, a 16-byte fmt
            // chunk with format 1 (PCM), the channel count, 8,000 Hz, a byte rate of 8,000 ×
            // channels × 2, a block align of channels × 2 and 16 bits per sample, then the data
            // chunk's size. The samples stay zero, as allocate left them.
            b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
                .putShort(channels.toShort()).putInt(8_000).putInt(8_000 * channels * 2).putShort((channels * 2).toShort())
                .putShort(16).put("data".toByteArray()).putInt(data)
            f.writeBytes(b.array())
        }
    }
}
