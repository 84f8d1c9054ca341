/*
 * Checks that a Play goes to the player app chosen in preferences and that the player's result
 * comes back. PlayActions starts ExternalPlayActivity from a plain activity; handOver builds that
 * activity from the recorded intent and takes the intent it then started for a result, the
 * player's. One test plays a movie streamed from the BeamTv server, the other a finished download
 * served as a content URI; each feeds back a result in that player's extras and waits for the
 * position in the server's library. setUp points the shared stores at the server and tearDown
 * resets them.
 */
package com.example.beam.mobile.player

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import beamtv.BeamTv
import com.example.beam.mobile.cast.awaitMain
import com.example.beam.mobile.data.BeamApi
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Parse
import com.example.beam.mobile.ui.PlayActions
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowActivity
import java.io.File

/** A Play handed to another player app (the `player` preference), from the stand-in Beam TV. */
@RunWith(RobolectricTestRunner::class)
class ExternalPlayActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var tv: BeamTv
    private lateinit var screen: Activity

    @Before fun setUp() {
        Downloads.app = app
        val lib = tmp.newFolder("library")
        File(lib, "movies").mkdirs()
        File(lib, "movies/Film (2001).mp4").writeBytes(ByteArray(4096))
        tv = BeamTv(lib, "Beam TV", 0).start()
        BeamStore.base = tv.base
        // A plain activity to start PlayActions from; its shadow records what it starts.
        screen = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After fun tearDown() {
        tv.stop()
        BeamStore.base = ""
        Downloads.items.value = emptyList()
    }

    @Test fun theChosenAppGetsTheStreamAtThePositionAndItsResultReachesTheTv() {
        val mx = installPlayer("com.mxtech.videoplayer.ad")
        // Stores a position of 90 s of 600 s for the film on the server, so a resumed play starts
        // there.
        runBlocking { BeamApi.control(tv.base, JSONObject().put("action", "progress").put("key", FILM).put("posMs", 90_000).put("durMs", 600_000)) }
        // restart = false keeps that position.
        PlayActions.movie(screen, movie(), restart = false)

        val (activity, handed) = handOver()
        assertEquals(mx, handed.intent.component)
        // The stream is the server's /s/ path with the key in Downloads.b64 form.
        assertEquals(Uri.parse("${tv.base}/s/${Downloads.b64(FILM)}"), handed.intent.data)
        // For this player the position goes as an Int extra.
        assertEquals(90_000, handed.intent.getIntExtra("position", 0))
        assertTrue(handed.intent.getBooleanExtra("return_result", false))

        // MX-style result: an int position and duration, stopped by the user.
        shadowOf(activity).receiveResult(handed.intent, Activity.RESULT_OK,
            Intent().putExtra("position", 200_000).putExtra("duration", 600_000).putExtra("end_by", "user"))
        // The activity finishes as soon as the result arrives; the 200 000 ms position reaches the
        // server afterwards, so the library is polled.
        assertTrue(activity.isFinishing)
        awaitMain { movie().posMs == 200_000L }
    }

    @Test fun aDownloadGoesAsAContentUriAndKeepsWhatThePlayerReturns() {
        val vlc = installPlayer("org.videolan.vlc")
        // The download lives under filesDir/downloads, the path the file provider serves in the
        // content URI below.
        val file = File(app.filesDir, "downloads/${Downloads.b64(FILM)}").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        // A finished download whose saved position, 30 000 ms, is what the player is expected to
        // receive.
        val d = Download(FILM, tv.base, false, "Film", "2001", "", 0, 0, "", "", "", false, 4096, 4096, 4096,
            DlState.DONE, "", file.path, 0, 30_000, 600_000, false, 0, false)
        Downloads.items.value = listOf(d)
        PlayActions.downloaded(screen, d, listOf(d))

        val (activity, handed) = handOver()
        assertEquals(vlc, handed.intent.component)
        assertEquals(Uri.parse("content://com.example.beam.mobile.fileprovider/downloads/${Downloads.b64(FILM)}"), handed.intent.data)
        // The grant flag gives the player read access to the content URI.
        assertTrue(handed.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // For this player the position goes as a Long extra.
        assertEquals(30_000L, handed.intent.getLongExtra("position", 0))

        // VLC's result: long extra_position and extra_duration.
        shadowOf(activity).receiveResult(handed.intent, Activity.RESULT_OK,
            Intent().putExtra("extra_position", 45_000L).putExtra("extra_duration", 600_000L))
        // The download row takes the returned position at once, while the server's copy is
        // awaited.
        assertEquals(45_000L, Downloads.find(FILM)!!.posMs)
        awaitMain { movie().posMs == 45_000L }
    }

    /** The ExternalPlayActivity that PlayActions started, and what it started for a result. */
    private fun handOver(): Pair<ExternalPlayActivity, ShadowActivity.IntentForResult> {
        val started = shadowOf(screen).nextStartedActivity
        // PlayActions starts ExternalPlayActivity first, not the player.
        assertEquals(ExternalPlayActivity::class.java.name, started.component!!.className)
        // Setting the activity up with that intent makes it start the player for a result.
        val activity = Robolectric.buildActivity(ExternalPlayActivity::class.java, started).setup().get()
        return activity to shadowOf(activity).nextStartedActivityForResult
    }

    /** An app that views videos, picked as the player in the app's settings. */
    private fun installPlayer(pkg: String): ComponentName {
        // Robolectric's package manager needs the activity registered with a VIEW filter for http
        // and content video, so the player intent resolves to it.
        val component = ComponentName(pkg, "$pkg.Player")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("content")
            addDataType("video/*")
        })
        // commit rather than apply, so the preference is written before the play starts.
        app.getSharedPreferences("beam_mobile", 0).edit().putString("player", component.flattenToString()).commit()
        return component
    }

    /**
     * Reads the film back from the server's library.json; the first list of Parse.library holds
     * the movies, and single fails unless there is exactly one.
     */
    private fun movie(): Movie = runBlocking { Parse.library(BeamApi.get(tv.base, "/library.json", 5_000)) }.first.single()

    private companion object {
        const val FILM = "movie:Film (2001)"
    }
}
