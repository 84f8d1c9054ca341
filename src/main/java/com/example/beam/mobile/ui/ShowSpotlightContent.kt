/*
 * Builds the show spotlight's button content and tag row from one Show. The button content is a
 * RowScope extension, so it must be called inside a Row. The tags are a LazyItemScope extension,
 * so they must be called inside a lazy list item.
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
import com.example.beam.mobile.data.Show

/** "Continue" / "Play" label plus the leading play-arrow glyph for the show button. */
@Composable
private fun RowScope.ShowSpotlightContent(show: Show) {
    Icon(
        Icons.Filled.PlayArrow,
        null,
        Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    // Continue when at least one episode is watched or the show is in progress. Only watchedCount
    // 0 together with inProgress false gives Play.
    Text(if (show.watchedCount > 0 || show.inProgress) "Continue" else "Play")
}

/** Tags shown for the show spotlight. */
@Composable
private fun LazyItemScope.showSpotlightTags(show: Show) {
    // Unlike the movie tags, an episode count string sits between audio and the formatted size.
    Tags(
        listOf(
            show.video,
            show.audio,
            "${show.episodeCount} episodes",
            size(show.size),
            source(show.src),
        )
    )
}
