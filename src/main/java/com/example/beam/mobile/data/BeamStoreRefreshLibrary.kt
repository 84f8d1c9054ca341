/*
 * Fetches library.json off the main thread, parses movies and shows, then splits each by the kids
 * flag to build the chooser's poster samples and counts for both sides; the full unsplit lists
 * come back too.
 */
package com.example.beam.mobile.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Fetch library.json + the chooser's preview posters. */
internal suspend fun loadLibrary(base: String): Pair<Pair<List<Movie>, List<Show>>, ChooserSnapshot> {
    val v = withContext(Dispatchers.IO) { BeamApi.get(base, "/library.json", 20000) }
    val (movies, shows) = Parse.library(v)
    val km = movies.filter { it.kids }
    val ms = movies.filterNot { it.kids }
    val ks = shows.filter { it.kids }
    val ss = shows.filterNot { it.kids }
    val snap = ChooserSnapshot(
        samplePosters(ms, ss), samplePosters(km, ks),
        ms.size, ss.size, km.size, ks.size,
    )
    return (movies to shows) to snap
}

/** The chooser's preview posters for one side: the first few non-blank ones, movies first. */
internal fun samplePosters(movies: List<Movie>, shows: List<Show>): List<String> =
    (movies.map { it.poster } + shows.map { it.poster }).filter { it.isNotBlank() }.distinct().take(6)

/** Keeps [snapshot] in the `chooser_snapshot` preference, in the form MainActivity reads back. */
internal fun setChooser(ctx: Context, snapshot: ChooserSnapshot) {
    val json = JSONObject().put("a", JSONArray(snapshot.adultPosters)).put("k", JSONArray(snapshot.kidsPosters))
        .put("am", snapshot.adultMovies).put("as", snapshot.adultShows)
        .put("km", snapshot.kidsMovies).put("ks", snapshot.kidsShows)
    ctx.getSharedPreferences("beam_mobile", Context.MODE_PRIVATE).edit()
        .putString("chooser_snapshot", json.toString()).apply()
}
