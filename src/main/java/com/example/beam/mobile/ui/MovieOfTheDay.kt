/*
 * Builds the parts of the movie-of-the-day view from one Movie. The button content is a RowScope
 * extension, so it must be called inside a Row. MovieOfTheDay puts the parts together.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.Movie

/** "Play" / "Resume" label plus the leading play-arrow glyph for the movie-of-the-day button. */
@Composable
private fun RowScope.MovieOfTheDayButtonContent(movie: Movie) {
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
private fun movieOfTheDayTags(movie: Movie) {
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

/**
 * The movie of the day: its backdrop, title, year and rating, its tags (not for kids), Play or
 * Resume ([onPlay]) and Details ([onOpen]).
 */
@Composable
fun MovieOfTheDay(m: Movie, kids: Boolean, onPlay: () -> Unit, onOpen: () -> Unit) {
    Column(
        Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Art(m.backdrop.ifEmpty { m.poster }, null, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("MOVIE OF THE DAY", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            Text(m.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (!kids) movieOfTheDayTags(m)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onPlay) { MovieOfTheDayButtonContent(m) }
                OutlinedButton(onOpen, content = HomeScreenLabels.details)
            }
        }
    }
}
