/*
 * The home rows: PosterRow (a titled lazy row of cards of one width) and its cards, PosterCard (a
 * 2:3 poster with its watched mark and progress over a title and a subtitle), MovieCard and
 * ShowCard built on it, and NextUpCard (a landscape card of a show to go on with).
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show
import java.util.Locale

/** The rows' side margins and the gap between their cards. */
internal val RowPadding = PaddingValues(horizontal = 16.dp)
internal val RowSpacing = Arrangement.spacedBy(10.dp)

/** A home row's heading. */
@Composable
fun RowTitle(title: String) {
    Text(
        title,
        Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/** [title] over a lazy row of [items], each drawn by [card] at [cardWidth] and keyed by [key]. */
@Composable
fun <T> PosterRow(title: String, items: List<T>, key: ((T) -> Any)?, cardWidth: Dp, card: @Composable (T, Dp) -> Unit) {
    Column {
        RowTitle(title)
        LazyRow(contentPadding = RowPadding, horizontalArrangement = RowSpacing, content = PosterRowContent(items, key, card, cardWidth))
    }
}

/** A poster with a check when [watched] and a strip for [progress] 1 to 99, its title and subtitle below. */
@Composable
fun PosterCard(title: String, subtitle: String, poster: String, watched: Boolean, progress: Int, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = MaterialTheme.colorScheme
    Column(modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)) {
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp))) {
            Art(poster, null, Modifier.matchParentSize())
            if (watched) {
                Icon(
                    Icons.Filled.Check, "Watched",
                    Modifier.align(Alignment.TopEnd).padding(6.dp).size(20.dp).background(c.primary, CircleShape).padding(3.dp),
                    tint = c.onPrimary,
                )
            }
            if (progress in 1..99) ProgressStrip(progress, Modifier.align(Alignment.BottomStart).fillMaxWidth())
        }
        Text(title, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (subtitle.isNotEmpty()) {
            Text(subtitle, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A movie's poster card; [rated] adds its IMDb rating to the year. */
@Composable
fun MovieCard(m: Movie, modifier: Modifier, rated: Boolean = false, onClick: () -> Unit) {
    val subtitle = if (rated && m.imdb > 0) m.year + String.format(Locale.US, " · ★ %.1f", m.imdb) else m.year
    PosterCard(m.title, subtitle, m.poster, m.watched, if (m.watched) 0 else m.prog, modifier, onClick)
}

/** A show's poster card: watched once every episode is, its progress the share of episodes watched. */
@Composable
fun ShowCard(s: Show, modifier: Modifier, subtitle: String, onClick: () -> Unit) {
    val done = s.episodeCount > 0 && s.watchedCount >= s.episodeCount
    PosterCard(s.title, subtitle, s.poster, done, if (!done && s.episodeCount > 0) s.watchedCount * 100 / s.episodeCount else 0, modifier, onClick)
}

/** A landscape card of a show to go on with: its backdrop, title and how far it is watched. */
@Composable
fun NextUpCard(show: Show, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)) {
        Art(show.backdrop.ifEmpty { show.poster }, null, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)))
        Text(show.title, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            "${show.watchedCount} of ${plural("episode", show.episodeCount)} watched",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1,
        )
    }
}
