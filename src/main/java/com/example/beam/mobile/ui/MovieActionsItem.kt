/*
 * Lazy-list item that shows a movie's action buttons, with a target built from the movie and
 * the download queue: the download action that hands the movie's download to the queue.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Movie

@Composable
internal fun LazyItemScope.ActionsContent(
    movie: Movie,
    resumable: Boolean,
    download: Download?,
    kids: Boolean,
    startDownload: (List<Download>) -> Unit,
    offlineState: State<Boolean>,
) {
    MovieActionsItem(movie, kids, download, resumable, offlineState, startDownload)(this)
}

internal class MovieActionsItem(
    val movie: Movie,
    val kids: Boolean,
    val download: Download?,
    val resumable: Boolean,
    val offlineState: State<Boolean>,
    val startDownload: (List<Download>) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope
    ): Unit {
        // Reading offlineState.value during composition makes this item recompose whenever that
        // state changes.
        val offline = offlineState.value
        val onDownload = MovieDownloadAction(movie, startDownload)
        MovieActions(
            movie = movie,
            resumable = resumable,
            download = download,
            kids = kids,
            offline = offline,
            onDownload = onDownload,
        )
    }
}
