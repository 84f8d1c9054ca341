/*
 * Turns JSON objects from the TV into the app's data classes: a status snapshot, the movie and
 * show library, a show's episodes and a title's detail. Every read is lenient, so an absent field
 * becomes "", 0, false or a -1 sentinel rather than throwing. Array entries that are not objects
 * are skipped, and nothing is kept between calls.
 */
package com.example.beam.mobile.data

import org.json.JSONArray
import org.json.JSONObject

/** Lenient field read: "" for a missing or null field. */
private fun JSONObject.str(key: String): String = if (!has(key) || isNull(key)) "" else optString(key, "")

/** The array's entries as strings. */
fun JSONArray.strings(): List<String> = List(length()) { optString(it) }

/** Parses the JSON the TV emits; entries with an empty key are dropped. Pure/stateless. */
object Parse {
    /** Lenient field read of [o]: "" for a missing or null field. */
    fun str(o: JSONObject, key: String): String = o.str(key)

    fun status(o: JSONObject): TvStatus {
        val p = o.optJSONObject("playback")
        return TvStatus(
            o.optBoolean("dlnaEnabled"),
            // The TV's model name; "" if unknown.
            o.optJSONObject("device")?.str("model") ?: "",
            p?.let {
                // NowPlaying is built only when a "playback" object is present; otherwise
                // nowPlaying is null. A missing posMs or durMs reads as 0.
                NowPlaying(it.str("title"), it.str("source"), it.str("state"),
                    it.optLong("posMs"), it.optLong("durMs"))
            },
        )
    }

    fun library(root: JSONObject): Pair<List<Movie>, List<Show>> {
        // A missing "movies" array yields an empty list. Entries are fully built before the
        // empty-key filter, so a keyless entry is parsed and then discarded.
        val movies = root.optJSONArray("movies")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                // For example, g = "[28, 53]" becomes [28, 53] via genres(), and g = "" gives an
                // empty list because the lone blank token fails toIntOrNull. A missing imdb or rt
                // reads as -1, which keeps it distinct from a real zero score.
                Movie(it.str("key"), it.str("t"), it.str("y"), it.str("src"), it.optLong("size"),
                    it.str("poster"), it.str("video"), it.str("audio"), genres(it.str("g")),
                    it.optDouble("imdb", -1.0), it.optInt("rt", -1),
                    it.optBoolean("w"), it.optInt("prog"), it.optLong("lp"), it.optLong("pos"),
                    it.optBoolean("kids"), it.str("bd"), it.str("logo"))
            }.filter { it.key.isNotEmpty() }
        } ?: emptyList()
        val shows = root.optJSONArray("shows")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                Show(it.str("key"), it.str("t"), it.str("y"), it.str("src"), it.optInt("eps"),
                    it.optLong("size"), it.str("poster"), it.str("video"), it.str("audio"),
                    genres(it.str("g")), it.str("next"), it.optDouble("imdb", -1.0),
                    it.optInt("rt", -1), it.optInt("we"), it.optBoolean("ip"), it.optLong("lp"),
                    it.optBoolean("kids"), it.str("bd"), it.str("logo"))
            }.filter { it.key.isNotEmpty() }
        } ?: emptyList()
        return movies to shows
    }

    /** "[28, 53]" -> ints. */
    fun genres(s: String): List<Int> =
        s.trim('[', ']', ' ').split(',').mapNotNull { it.trim().toIntOrNull() }

    fun episodes(root: JSONObject): List<Episode> =
        root.optJSONArray("episodes")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                // A missing s or e reads as season or episode 0, so such episodes are not dropped.
                Episode(it.str("key"), it.optInt("s"), it.optInt("e"), it.str("t"),
                    it.optLong("size"), it.str("air"), it.optBoolean("w"), it.optInt("prog"), it.optLong("pos"))
            }.filter { it.key.isNotEmpty() }
        } ?: emptyList()

    fun detail(o: JSONObject): Detail? {
        // An empty object returns null, so callers can tell "no detail" apart from a detail whose
        // fields are all blank.
        if (o.length() == 0) return null
        val overview = o.str("overview")
        val director = o.str("director")
        val writer = o.str("writer")
        val awards = o.str("awards")
        val rated = o.str("rated")
        val released = o.str("released")
        // -1 marks a missing meta or tr score.
        val meta = o.optInt("meta", -1)
        val tr = o.optDouble("tr", -1.0)
        val backdrop = o.str("backdrop")
        val unfiltered = o.optJSONArray("cast")
            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { CastMember(it.str("n"), it.str("c")) } }
            ?: emptyList()
        // Cast entries with a blank name are dropped, while a blank character ("c") is kept as "".
        val cast = unfiltered.filter { it.name.isNotEmpty() }
        val logo = o.str("logo")
        return Detail(overview, director, writer, awards, rated, released, meta, tr, backdrop, cast, logo)
    }
}
