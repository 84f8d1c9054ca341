/*
 * The movie page's actions: Play (Resume when the movie was left part-way), then Play on TV, the
 * download with its progress, and Mark watched. Like the show page's menu, Download and Mark
 * watched are hidden in kids mode and while offline; Play on TV needs the TV too.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Movie

@Composable
fun MovieActions(movie: Movie, resumable: Boolean, download: Download?, kids: Boolean, offline: Boolean, onDownload: () -> Unit) {
    val ctx = LocalContext.current
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Button(
            onClick = {
                // A finished download plays from the phone, anything else from the TV.
                if (download?.state == DlState.DONE) PlayActions.downloaded(ctx, download, Downloads.items.value)
                else PlayActions.movie(ctx, movie, restart = false)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            MovieActionsButtonContent(resumable)(this)
        }
        val tint = MaterialTheme.colorScheme.primary
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            if (!offline) {
                ActionTile(BeamIcons.Tv, "Play on TV", Modifier.weight(1f), tint, null, MovieActionsClick(movie, 0))
            }
            if (!kids && !offline) {
                // The ring shows while the download is under way; a download in the queue is
                // managed on the Downloads tab, so the tile then does nothing.
                val label = when (download?.state) {
                    null -> "Download"
                    DlState.DONE -> "Downloaded"
                    DlState.FAILED -> "Download failed"
                    DlState.PAUSED -> "Paused"
                    else -> "Downloading"
                }
                val ring = download?.takeIf { it.state != DlState.DONE && it.state != DlState.FAILED }?.let { it.percent / 100f }
                ActionTile(BeamIcons.Download, label, Modifier.weight(1f), tint, ring) {
                    if (download == null) onDownload()
                }
                ActionTile(Icons.Filled.Check, if (movie.watched) "Mark unwatched" else "Mark watched",
                    Modifier.weight(1f), tint, null, MovieActionsClick(movie, 1))
            }
        }
    }
}

/*
 * Runs one of two store actions for a stored movie. Kind 0 sends it to the TV by key and title,
 * and any other value flips its watched state.
 */
private class MovieActionsClick(
    private val movie: Movie,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> BeamStore.playOnTv(movie.key, movie.title)
            else -> BeamStore.setWatched(movie.key, !movie.watched)
        }
    }
}

/*
 * Draws the inside of a play button laid out in a row: a play icon with no content description, a
 * 6 dp gap, then a single line reading Resume or Play.
 */
private class MovieActionsButtonContent(
    private val resumable: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
        )
        Spacer(Modifier.width(6.dp))
        Text(if (resumable) "Resume" else "Play", maxLines = 1)
    }
}
