package com.example.beam.mobile.ui

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import beamtv.BeamTv
import com.example.beam.mobile.MainActivity
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.Profile
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Clears what MainActivity loads into BeamStore once per process, so that each launch loads it. */
fun resetStore() {
    BeamStore.app = null
    BeamStore.base = ""
    BeamStore.conn.value = Conn.NoHost
    BeamStore.profile.value = Profile.ADULT
    BeamStore.refreshJob = null
    // The refresh throttle keeps the time of the last refresh, and the clock starts again each
    // test.
    BeamStore::class.java.getDeclaredField("lastRefresh").apply { isAccessible = true }
        .setLong(BeamStore, Long.MIN_VALUE / 2)
}

/** Writes the preferences MainActivity reads at start, then starts it. */
fun launchMain(compose: ComposeTestRule, host: String = "", kids: Boolean = false): ActivityScenario<MainActivity> {
    RuntimeEnvironment.getApplication().getSharedPreferences("beam_mobile", 0).edit()
        .putString("host", host).putBoolean("kids_mode", kids).commit()
    return ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }
}

/**
 * A stand-in Beam TV on [port] (0: a free one) over a library of small movie files under [root],
 * named by [movies]' keys, each with its values as sidecar JSON ("" for none).
 */
fun startTv(root: File, port: Int = 0, movies: Map<String, String> = mapOf("Alpha (2001)" to "")): BeamTv {
    val lib = File(root, "library")
    File(lib, "movies").mkdirs()
    for ((name, json) in movies) {
        File(lib, "movies/$name.mp4").writeBytes(ByteArray(64))
        if (json.isNotEmpty()) File(lib, "movies/$name.json").writeText(json)
    }
    return BeamTv(lib, "Beam TV", port).start()
}

// The refresh answers on the main looper, which Robolectric runs only when asked.
fun ComposeTestRule.waitForConn(done: (Conn) -> Boolean) =
    waitUntil(10_000) { ShadowLooper.idleMainLooper(); done(BeamStore.conn.value) }

/** Adds a show to [startTv]'s library under [root]: small files named like "S01E01 Pilot", and its JSON ("" for none). */
fun addShow(root: File, name: String, episodes: List<String>, json: String = "") {
    val dir = File(root, "library/shows/$name").apply { mkdirs() }
    for (ep in episodes) File(dir, "$ep.mp4").writeBytes(ByteArray(64))
    if (json.isNotEmpty()) File(dir, "show.json").writeText(json)
}
