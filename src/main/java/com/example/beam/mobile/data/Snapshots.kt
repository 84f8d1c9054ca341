/*
 * Keeps the downloaded library in memory maps and mirrors them to one JSON file in the app's files
 * directory. Callers change the maps, then call commit(), which reindexes the art URLs, saves and
 * passes the art set to Downloads. save() builds the JSON on the calling thread and writes it on
 * the IO dispatcher, using a generation number so older snapshots are dropped. prune() trims rows
 * to the current downloads, and backfill() fetches missing details and commits.
 */
package com.example.beam.mobile.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** JSON cache of the downloaded library, written to downloads-library.json. */
object Snapshots {
    /**
     * save() does nothing until this is set.
     */
    var app: Context? = null

    val movies = HashMap<String, Movie>()
    val shows = HashMap<String, Show>()
    val episodes = HashMap<String, Episode>()
    val details = HashMap<String, Detail>()
    /**
     * Keyed by movie or episode key; prune() keeps only those.
     */
    val syncedAt = HashMap<String, Long>()
    val asked = HashSet<String>()

    /**
     * SupervisorJob keeps one failed write from cancelling the scope and later writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Write generations: each save() takes the next number, and a write lands only if it is newer
     * than the last one written, so an older snapshot never overwrites a newer one on disk.
     */
    private var seq = 0L
    @Volatile private var written = 0L
    private val writeLock = Any()

    /** Re-index the needed art, save the library JSON and hand the art set to Downloads. */
    fun commit() { indexArt(); save(); Downloads.saveArt(art) }

    /**
     * The backdrop/logo URLs worth keeping in the on-disk art cache: those of the cached movies,
     * shows and details (episodes carry no art). Recomputed by commit() and prune().
     */
    @Volatile var art: Set<String> = emptySet()
        private set

    fun indexArt() {
        val keep = HashSet<String>()
        // Blank URLs are skipped, so missing art never enters the kept set.
        fun add(u: String) { if (u.isNotBlank()) keep.add(u) }
        movies.values.forEach { add(it.backdrop); add(it.logo) }
        shows.values.forEach { add(it.backdrop); add(it.logo) }
        details.values.forEach { add(it.backdrop); add(it.logo) }
        art = keep
    }

    /**
     * The maps are read here on the caller's thread, so the written blob is a snapshot of this
     * moment even if the maps change before the IO write runs.
     */
    fun save() {
        val c = app ?: return
        // org.json rejects NaN and infinite doubles, so a non-finite rating is stored as -1.0;
        // genres go in as one bracketed, comma-joined string.
        val m = JSONArray().apply { for (v in movies.values) put(JSONObject()
            .put("key", v.key).put("t", v.title).put("y", v.year).put("src", v.src).put("size", v.size)
            .put("poster", v.poster).put("video", v.video).put("audio", v.audio).put("g", v.genres.joinToString(",","[","]"))
            .put("imdb", if (v.imdb.isFinite()) v.imdb else -1.0).put("rt", v.rt).put("w", v.watched).put("prog", v.prog)
            .put("lp", v.lastPlayed).put("pos", v.posMs).put("kids", v.kids).put("bd", v.backdrop).put("logo", v.logo)) }
        val s = JSONArray().apply { for (v in shows.values) put(JSONObject()
            .put("key", v.key).put("t", v.title).put("y", v.year).put("src", v.src).put("eps", v.episodeCount).put("size", v.size)
            .put("poster", v.poster).put("video", v.video).put("audio", v.audio).put("g", v.genres.joinToString(",","[","]"))
            .put("next", v.next).put("imdb", if (v.imdb.isFinite()) v.imdb else -1.0).put("rt", v.rt)
            .put("we", v.watchedCount).put("ip", v.inProgress).put("lp", v.lastPlayed).put("kids", v.kids).put("bd", v.backdrop).put("logo", v.logo)) }
        val e = JSONArray().apply { for (v in episodes.values) put(JSONObject()
            .put("key", v.key).put("s", v.season).put("e", v.number).put("t", v.title).put("size", v.size)
            .put("air", v.air).put("w", v.watched).put("prog", v.prog).put("pos", v.posMs)) }
        // Details are an object keyed by title key rather than an array; tr gets the same -1.0
        // substitute.
        val d = JSONObject(); for ((k, v) in details) d.put(k, JSONObject().put("overview", v.overview).put("director", v.director).put("writer", v.writer).put("awards", v.awards).put("rated", v.rated).put("released", v.released).put("meta", v.meta).put("tr", if (v.tmdb.isFinite()) v.tmdb else -1.0).put("backdrop", v.backdrop).put("cast", JSONArray().apply { v.cast.forEach { put(JSONObject().put("n", it.name).put("c", it.character)) } }).put("logo", v.logo))
        val at = JSONObject(); for ((k, v) in syncedAt) at.put(k, v)
        val blob = JSONObject().put("movies", m).put("shows", s).put("episodes", e).put("details", d).put("at", at).toString()
        // Example: saves A and B take 1 and 2; if B's write runs first, written becomes 2 and A's
        // write is skipped.
        val gen = ++seq
        scope.launch(Dispatchers.IO) { synchronized(writeLock) { if (gen > written) {
            runCatching {
                val f = java.io.File(c.filesDir, "downloads-library.json"); val t = java.io.File(f.path + ".tmp")
                // Writing to a temp file and renaming it keeps a partial write from replacing the
                // file; if the rename fails, the old file is deleted and the rename retried.
                t.writeText(blob); if (!t.renameTo(f)) { f.delete(); t.renameTo(f) }
            }
            written = gen
        } } }
    }

    /** A library snapshot: movies, shows, episodes and details by key, and the play history. */
    class Library(val movies: ArrayList<Movie>, val shows: ArrayList<Show>,
                  val episodes: HashMap<String, List<Episode>>, val details: HashMap<String, Detail>,
                  val history: ArrayList<HistoryItem>)

    /**
     * Drop the library rows (and sync times) of titles that are no longer downloaded; when anything
     * was removed, re-index the art and save.
     */
    fun prune(downloads: List<Download>) {
        val movieKeys = HashSet<String>(); val epKeys = HashSet<String>(); val showKeys = HashSet<String>()
        /**
         * Episode downloads keep both their episode key and their show's key, so a show survives
         * while any of its episodes is downloaded.
         */
        for (d in downloads) if (d.isEpisode) { epKeys.add(d.key); showKeys.add(d.showKey) } else movieKeys.add(d.key)
        /**
         * retainAll only removes, so a different total afterwards means something was dropped.
         */
        val n = movies.size + shows.size + episodes.size + details.size
        movies.keys.retainAll(movieKeys)
        episodes.keys.retainAll(epKeys)
        shows.keys.retainAll(showKeys)
        /**
         * Details belong to movies and shows only, never episodes.
         */
        details.keys.retainAll { it in movieKeys || it in showKeys }
        syncedAt.keys.retainAll { it in movieKeys || it in epKeys }
        if (movies.size + shows.size + episodes.size + details.size != n) { indexArt(); save() }
    }

    /**
     * Fill in detail for up to 40 of the given keys (true = series, fetched as TV; false = movie,
     * fetched as M). A stored detail that already has a logo is reused; otherwise the detail is
     * fetched from the server. Changed details are saved through commit().
     */
    suspend fun backfill(wanted: LinkedHashMap<String, Boolean>, base: String) {
        var changed = false
        // Only the first 40 entries in insertion order are handled per call.
        for ((k, isShow) in wanted.entries.take(40)) {
            // A cached detail without a logo is treated as incomplete and fetched again.
            var d = BeamStore.details.value[k]?.takeIf { it.logo.isNotEmpty() }
            if (d == null) {
                // The key is URL-encoded and the request times out after 10 seconds; a failed or
                // unparsable fetch skips that key.
                val j = runCatching { BeamApi.get(base, "/library.json?detail=" + java.net.URLEncoder.encode(k, "UTF-8") + "&ty=" + if (isShow) "TV" else "M", timeoutMs = 10_000) }.getOrNull() ?: continue
                d = runCatching { Parse.detail(j) }.getOrNull() ?: continue
            }
            // Equality decides whether anything changed, so identical details cause no commit.
            if (details[k] != d) { details[k] = d; changed = true }
        }
        if (changed) commit()
    }
}
