/*
 * On process start, fills the shared download, snapshot and Cast singletons from app storage. Each
 * block is guarded by its own null app field, so it runs once per process. Downloads are read from
 * downloads.json and cleaned row by row. The library snapshot is then read from
 * downloads-library.json, indexed and pruned against that list, and unfinished downloads resume on
 * an IO coroutine. Cast toggles and hidden devices come from the beam_mobile preferences, and Coil
 * gets a default ImageLoader.
 */
package com.example.beam.mobile

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory

import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Parse
import com.example.beam.mobile.data.Snapshots

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * App-scoped startup: restores the download list and its library snapshot,
 * then loads the Cast settings.
 */
class BeamApplication : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // Downloads first: the snapshots are pruned against its restored list.
        if (Downloads.app == null) {
            val context = applicationContext
            Downloads.app = context
            // A missing or malformed downloads.json gives an empty list instead of a crash, since
            // both the read and the parse sit inside runCatching.
            val loaded = runCatching {
                Downloads.parse(File(context.filesDir, "downloads.json").readText())
            }.getOrDefault(emptyList())
            // Each row is kept, adjusted or dropped by returning null.
            Downloads.items.value = loaded.mapNotNull { download ->
                if (download.state == DlState.DONE) {
                    // Drop a finished row whose file is gone, unless its folder is
                    // missing too (e.g. storage not mounted).
                    val file = File(download.path)
                    // Example: if /x/a.mp4 is absent but /x exists, the row is dropped; if /x is
                    // absent too, the row is kept unchanged.
                    if (!file.isFile && file.parentFile?.isDirectory == true) null else download
                } else {
                    // Resume from the partial file; an interrupted RUNNING row is queued again.
                    download.copy(
                        done = File(download.path + ".part").length(),
                        state = if (download.state == DlState.RUNNING) DlState.QUEUED else download.state,
                    )
                }
            }
            // Nested inside the downloads block, so the snapshot is only loaded on the same pass
            // that restores downloads.
            if (Snapshots.app == null) {
                val snapshotContext = context.applicationContext
                Snapshots.app = snapshotContext
                // Any failure stops the rest of this block silently, but entries already put into
                // the maps before the failure stay.
                runCatching {
                    val json = JSONObject(File(snapshotContext.filesDir, "downloads-library.json").readText())
                    val (movies, shows) = Parse.library(json)
                    for (movie in movies) Snapshots.movies[movie.key] = movie
                    for (show in shows) Snapshots.shows[show.key] = show
                    for (episode in Parse.episodes(json)) Snapshots.episodes[episode.key] = episode
                    // Entries that are not JSON objects, or that Parse.detail rejects with null,
                    // are skipped; the others keep their JSON key.
                    val details = json.optJSONObject("details")
                    if (details != null) {
                        for (key in details.keys()) {
                            val detailJson = details.optJSONObject(key) ?: continue
                            val detail = Parse.detail(detailJson)
                            if (detail != null) Snapshots.details[key] = detail
                        }
                    }
                    val syncedAt = json.optJSONObject("at")
                    if (syncedAt != null) {
                        for (key in syncedAt.keys()) {
                            // optLong yields 0 for a value that is not a number.
                            Snapshots.syncedAt[key] = syncedAt.optLong(key)
                        }
                    }
                }
                // Runs even when reading the file failed, over whatever was loaded.
                Snapshots.indexArt()
            }
            // Needs Downloads.items to be set already, which is why downloads are restored first.
            Snapshots.prune(Downloads.items.value)
            Downloads.scope.launch(Dispatchers.IO) {
                // Resuming runs on the Downloads scope off the main thread, so onCreate does not
                // wait on transfers.
                Downloads.resume(context)
            }
        }
        if (CastManager.app == null) {
            CastManager.app = applicationContext
            // A hidden-set entry without a tab gets an empty name, and a repeated id keeps the
            // last name read.
            val prefs = getSharedPreferences("beam_mobile", MODE_PRIVATE)
            CastManager.enabled.value = prefs.getBoolean("cast_enabled", true)
            CastManager.convertAudio.value = prefs.getBoolean("cast_audio", true)
            CastManager.convertVideo.value = prefs.getBoolean("cast_video", false)
            // Entries are stored as "id\tname".
            CastManager.hidden.value = (prefs.getStringSet("cast_hidden", null) ?: emptySet())
                .associate { it.substringBefore('\t') to it.substringAfter('\t', "") }
        }
    }

    /**
     * A default Coil loader built on the application context.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this).build()
}
