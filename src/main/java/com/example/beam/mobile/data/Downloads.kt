/*
 * The app's download list: one row per downloaded title in `items`, kept in filesDir/downloads.json
 * as a JSON array of the Download fields. DownloadService does the transfers; the rows here are
 * made, paused, resumed and removed by the screens, and reconciled with each fresh library. Posters
 * and art of downloaded titles are kept under filesDir/art for offline use.
 */
package com.example.beam.mobile.data

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object Downloads {
    /** The application context; nothing is queued or saved while it is null. */
    var app: Context? = null

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The rows, newest first. */
    @JvmField
    val items = MutableStateFlow<List<Download>>(emptyList())

    private val saveLock = Any()

    fun find(key: String): Download? = items.value.firstOrNull { it.key == key }

    fun edit(key: String, change: (Download) -> Download) {
        items.update { list -> list.map { if (it.key == key) change(it) else it } }
    }

    /** The TV a download came from, or the current one for a row that names none. */
    fun sourceBase(d: Download): String = d.base.ifEmpty { BeamStore.base }

    /** Keys of the downloaded movies. */
    fun movieKeys(list: List<Download>): Set<String> = list.filter { !it.isEpisode }.map { it.key }.toSet()

    /** Keys of the shows that have a downloaded episode. */
    fun showKeys(list: List<Download>): Set<String> = list.filter { it.isEpisode }.map { it.showKey }.toSet()

    /** A new QUEUED row for a movie or an episode; null when it is already there or there is nothing to fetch from. */
    fun make(
        key: String, isEpisode: Boolean, title: String, year: String, showKey: String, season: Int,
        number: Int, episodeTitle: String, poster: String, kids: Boolean, libSize: Long,
    ): Download? {
        val ctx = app ?: return null
        val base = BeamStore.base
        if (key.isEmpty() || base.isEmpty() || find(key) != null) return null
        val path = File(File(ctx.filesDir, "downloads"), b64(key)).path
        return Download(key, base, isEpisode, title, year, showKey, season, number, episodeTitle, poster, "",
            kids, libSize, libSize, 0L, DlState.QUEUED, "", path, System.currentTimeMillis(), 0L, 0L, false, 0L, false)
    }

    fun of(show: Show, episode: Episode): Download? =
        make(episode.key, true, show.title, show.year, show.key, episode.season, episode.number, episode.title,
            show.poster, show.kids, episode.size)

    /** The finished file of [key], if it is there and, when [size] is known, of that size. */
    @JvmStatic
    fun localFile(size: Long, key: String): File? {
        val d = find(key)?.takeIf { it.state == DlState.DONE } ?: return null
        return File(d.path).takeIf { it.isFile && (size <= 0L || it.length() == size) }
    }

    /** Starts the service when rows wait in the queue (after a restart). */
    fun resume(context: Context) {
        if (items.value.any { it.state == DlState.QUEUED }) DownloadService.start(context)
    }

    /** Queues a paused or failed row again. */
    fun resume(key: String) {
        val d = find(key) ?: return
        if (d.state != DlState.PAUSED && d.state != DlState.FAILED) return
        edit(key) { it.copy(state = DlState.QUEUED, note = "") }
        save()
        app?.let { DownloadService.start(it) }
    }

    /** Pauses a queued or running row; the service stops its transfer and keeps the .part. */
    fun pause(key: String) {
        val d = find(key) ?: return
        if (d.state != DlState.QUEUED && d.state != DlState.RUNNING) return
        edit(key) { it.copy(state = DlState.PAUSED) }
        save()
    }

    /** Drops the row, its file and its .part, and the snapshot rows no download needs any more. */
    fun remove(key: String) {
        val d = find(key) ?: return
        items.update { list -> list.filter { it.key != key } }
        File(d.path).delete()
        File(d.path + ".part").delete()
        Snapshots.prune(items.value)
        save()
    }

    fun delete(key: String) = remove(key)

    fun cancel(key: String) = remove(key)

    /** Marks whether the row's play state still has to reach the TV. */
    fun setPending(key: String, pending: Boolean) {
        val d = find(key) ?: return
        if (d.pending == pending) return
        edit(key) { it.copy(pending = pending) }
        save()
    }

    /** The phone's own play position of a download. */
    fun record(posMs: Long, durMs: Long, key: String) {
        if (find(key) == null) return
        edit(key) { it.copy(posMs = posMs, durMs = durMs, playedAt = System.currentTimeMillis()) }
        save()
    }

    /**
     * Takes a fresh library from [base] into the rows that came from it and into the offline
     * snapshot: the TV's watched state and position, unless the row's own state is still pending;
     * then fills in the details the snapshot lacks.
     */
    fun onLibrary(base: String, movies: List<Movie>, shows: List<Show>, history: List<HistoryItem>) {
        val rows = items.value.filter { sourceBase(it) == base }
        if (rows.isEmpty()) return
        val now = System.currentTimeMillis()
        val wanted = LinkedHashMap<String, Boolean>()
        fun want(key: String, isShow: Boolean) { if (Snapshots.details[key]?.logo.isNullOrEmpty()) wanted[key] = isShow }
        for (d in rows) {
            if (d.isEpisode) {
                shows.firstOrNull { it.key == d.showKey }?.let { Snapshots.shows[it.key] = it; want(it.key, true) }
                if (d.pending) continue
                val h = history.firstOrNull { it.key == d.key } ?: continue
                Snapshots.episodes[d.key]?.let { Snapshots.episodes[d.key] = it.copy(watched = h.watched, prog = h.prog) }
                Snapshots.syncedAt[d.key] = now
                edit(d.key) { it.copy(watched = h.watched) }
            } else {
                val m = movies.firstOrNull { it.key == d.key } ?: continue
                want(m.key, false)
                if (d.pending) continue
                Snapshots.movies[m.key] = m
                Snapshots.syncedAt[m.key] = now
                edit(d.key) { it.copy(watched = m.watched, posMs = m.posMs) }
            }
        }
        save()
        Snapshots.commit()
        if (wanted.isNotEmpty()) BeamStore.scope.launch { Snapshots.backfill(wanted, base) }
    }

    /** Writes the rows to filesDir/downloads.json. */
    fun save() {
        val ctx = app ?: return
        synchronized(saveLock) {
            val arr = JSONArray()
            for (d in items.value) arr.put(JSONObject()
                .put("key", d.key).put("base", d.base).put("isEpisode", d.isEpisode).put("title", d.title)
                .put("year", d.year).put("showKey", d.showKey).put("season", d.season).put("number", d.number)
                .put("episodeTitle", d.episodeTitle).put("poster", d.poster).put("art", d.art).put("kids", d.kids)
                .put("libSize", d.libSize).put("size", d.size).put("done", d.done).put("state", d.state.name)
                .put("note", d.note).put("path", d.path).put("addedAt", d.addedAt).put("posMs", d.posMs)
                .put("durMs", d.durMs).put("watched", d.watched).put("playedAt", d.playedAt).put("pending", d.pending))
            val f = File(ctx.filesDir, "downloads.json")
            val t = File(f.path + ".tmp")
            t.writeText(arr.toString())
            if (!t.renameTo(f)) { f.delete(); t.renameTo(f) }
        }
    }

    /** The rows of a downloads.json text. */
    fun parse(json: String): List<Download> {
        val arr = JSONArray(json)
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            Download(o.getString("key"), o.optString("base"), o.optBoolean("isEpisode"), o.optString("title"),
                o.optString("year"), o.optString("showKey"), o.optInt("season"), o.optInt("number"),
                o.optString("episodeTitle"), o.optString("poster"), o.optString("art"), o.optBoolean("kids"),
                o.optLong("libSize"), o.optLong("size"), o.optLong("done"),
                runCatching { DlState.valueOf(o.optString("state")) }.getOrDefault(DlState.FAILED),
                o.optString("note"), o.getString("path"), o.optLong("addedAt"), o.optLong("posMs"),
                o.optLong("durMs"), o.optBoolean("watched"), o.optLong("playedAt"), o.optBoolean("pending"))
        }
    }

    /** Keeps the art of the downloaded titles ([Snapshots.art]) on the phone. */
    fun saveArt(urls: Set<String>) {
        val ctx = app ?: return
        val base = BeamStore.base
        if (base.isEmpty()) return
        for (u in urls) if (savedArt(u) == null) fetchArt(ctx, base, u)
    }

    /** The phone's copy of an image, if it was saved. */
    fun savedArt(url: String): File? {
        val ctx = app ?: return null
        if (url.isBlank()) return null
        return artFile(ctx, url).takeIf { it.isFile }
    }

    /** Saves the image at [url] through the TV's `/a?u=` in the background. */
    fun fetchArt(ctx: Context, base: String, url: String) {
        if (url.isBlank() || base.isEmpty()) return
        scope.launch {
            val f = artFile(ctx, url)
            if (f.isFile) return@launch
            runCatching {
                val c = URL("$base/a?u=" + URLEncoder.encode(url, "UTF-8")).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000
                c.readTimeout = 20_000
                try {
                    if (c.responseCode !in 200..299) throw HttpError(c.responseCode)
                    f.parentFile?.mkdirs()
                    val t = File(f.path + ".tmp")
                    c.inputStream.use { input -> t.outputStream().use { input.copyTo(it) } }
                    t.renameTo(f)
                } finally {
                    c.disconnect()
                }
            }
        }
    }

    private fun artFile(ctx: Context, url: String) = File(File(ctx.filesDir, "art"), b64(url))

    /** URL-safe Base64 of the UTF-8 text, without padding: the TV's `/s/` path of a key. */
    internal fun b64(s: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
}
