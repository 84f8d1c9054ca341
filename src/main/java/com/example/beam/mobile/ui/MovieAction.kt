/*
 * Wraps movie card taps and download requests as no-argument callbacks that a composable can store
 * and call later. The download path builds one download, records the movie, its sync time and any
 * loaded detail in Snapshots, and then passes the download on.
 */
package com.example.beam.mobile.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.DownloadService
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Snapshots

/** Click handler for a movie card: hands the movie's key to [onMovie]. */
internal class MovieAction(private val movie: Movie, private val onMovie: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onMovie(movie.key)
    }
}

/**
 * Makes a download for [movie]. When one is made, the movie (and its detail, if
 * loaded) is snapshotted and the download is handed to [onDownload].
 */
internal class MovieDownloadAction(
    private val movie: Movie,
    private val onDownload: (List<Download>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val download = Downloads.make(
            movie.key, false, movie.title, movie.year, "", 0, 0, "",
            movie.poster, movie.kids, movie.size,
        )
        // A null result from Downloads.make ends the call, so nothing is snapshotted and
        // onDownload is never called.
        if (download != null) {
            val key = movie.key
            val detail = BeamStore.details.value[key]
            Snapshots.movies[key] = movie
            Snapshots.syncedAt[key] = System.currentTimeMillis()
            // Detail is saved only if BeamStore already holds it for this key.
            if (detail != null) {
                Snapshots.details[key] = detail
            }
            // The single download is wrapped in a one-element list.
            onDownload(listOf(download))
        }
    }
}

/**
 * Puts [downloads] at the head of the download queue and starts the download service, first asking
 * for the notification permission through [launcher] where it is needed.
 */
internal fun queueDownloads(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>, downloads: List<Download>) {
    if (downloads.isNotEmpty()) {
        // The notification permission is requested only on API 33+ when it is not yet
        // granted. Launch failures are swallowed, and queueing continues either way.
        if (Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            runCatching { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }
        val ctx = Downloads.app
        // Without Downloads.app nothing is queued, though the permission prompt may
        // already have been shown.
        if (ctx != null) {
            val added = ArrayList<Download>()
            val items = Downloads.items
            // new downloads go first; keys already queued are skipped
            do {
                // Compare-and-set loop: each retry rebuilds added from a fresh snapshot.
                // Example: the queue holds a and b, and the input is b, c, c. Then added
                // becomes [c] and next becomes [c, a, b]; a repeated input key fails
                // have.add and is dropped.
                val cur = items.value
                added.clear()
                val have = HashSet<String>().apply { cur.forEach { add(it.key) } }
                downloads.forEach { if (have.add(it.key)) added += it }
                val next = if (added.isEmpty()) cur else added + cur
            } while (!items.compareAndSet(cur, next))
            // Runs even when nothing new was added.
            Snapshots.prune(items.value)
            // Saving, committing, fetching art (once per distinct non-blank poster)
            // and starting the service happen only when something was added.
            if (added.isNotEmpty()) {
                Downloads.save()
                Snapshots.commit()
                added.filter { it.poster.isNotBlank() }.distinctBy { it.poster }.forEach { d ->
                    Downloads.fetchArt(ctx, d.base, d.poster)
                }
                DownloadService.start(ctx)
            }
        }
    }
}
