/*
 * Builds the parts of the movie-of-the-day view from one Movie. The button content is a RowScope
 * extension, so it must be called inside a Row. The tag list is a LazyItemScope extension, so it
 * must be called inside a lazy list item.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.Movie

/** "Play" / "Resume" label plus the leading play-arrow glyph for the movie-of-the-day button. */
@Composable
private fun RowScope.MovieOfTheDayContent(movie: Movie) {
    Icon(
        Icons.Filled.PlayArrow,
        null,
        Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    // Resume only when the movie is not watched and prog is between 1 and 99 inclusive; prog 0,
    // prog 100 or a watched movie gives Play.
    Text(if (!movie.watched && movie.prog in 1..99) "Resume" else "Play")
}

/** Tags shown for the movie of the day. */
@Composable
private fun LazyItemScope.movieOfTheDayTags(movie: Movie) {
    // The entries keep this order: video, audio, then size and src as formatted by size and
    // source.
    Tags(
        listOf(
            movie.video,
            movie.audio,
            size(movie.size),
            source(movie.src),
        )
    )
}
