/*
 * Builds the show spotlight's button content and tag row from one Show. The button content is a
 * RowScope extension, so it must be called inside a Row. ShowSpotlight puts them together.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Show

/** "Continue" / "Play" label plus the leading play-arrow glyph for the show button. */
@Composable
private fun RowScope.ShowSpotlightButtonContent(show: Show) {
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
private fun showSpotlightTags(show: Show) {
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

/**
 * The show spotlight: its backdrop at its saved frame, its title, its tags (not for kids), Play or
 * Continue ([onPlay]) and Open show ([onOpen]).
 */
@Composable
fun ShowSpotlight(s: Show, kids: Boolean, onPlay: () -> Unit, onOpen: () -> Unit) {
    val frames = BeamStore.heroFrames.collectAsState()
    val backdrop = s.backdrop.ifEmpty { s.poster }
    Column(
        Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer),
    ) {
        HeroArt(backdrop, ShowSpotlightFrame(backdrop, frames), Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("SHOW SPOTLIGHT", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            Text(s.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (!kids) showSpotlightTags(s)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onPlay) { ShowSpotlightButtonContent(s) }
                OutlinedButton(onOpen, content = HomeScreenLabels.openShow)
            }
        }
    }
}
