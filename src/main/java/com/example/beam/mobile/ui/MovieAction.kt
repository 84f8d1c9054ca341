/*
 * Wraps movie card taps and download requests as no-argument callbacks that a composable can store
 * and call later. The download path builds one download, records the movie, its sync time and any
 * loaded detail in Snapshots, and then passes the download on.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Download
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
