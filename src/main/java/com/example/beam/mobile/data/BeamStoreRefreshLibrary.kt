/*
 * Fetches library.json off the main thread, parses movies and shows, then splits each by the kids
 * flag to build the chooser's poster samples and counts for both sides; the full unsplit lists
 * come back too.
 */
package com.example.beam.mobile.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetch library.json + the chooser's preview posters. */
internal suspend fun loadLibrary(base: String): Pair<Pair<List<Movie>, List<Show>>, ChooserSnapshot> {
    // The cast throws if the response isn't a JSON object.
    val v = withContext(Dispatchers.IO) { BeamApi.get(base, "/library.json", 20000) } as JSONObject
    val (movies, shows) = Parse.library(v)
    val km = movies.filter { it.kids }
    val ms = movies.filterNot { it.kids }
    val ks = shows.filter { it.kids }
    val ss = shows.filterNot { it.kids }
    val snap = ChooserSnapshot(
        picks = samplePosters(ms, ss), kidsPicks = samplePosters(km, ks),
        moviesCount = ms.size, showsCount = ss.size, kidsMoviesCount = km.size, kidsShowsCount = ks.size,
    )
    return (movies to shows) to snap
}
