/*
 * The sections of a detail page below its header, shared by the movie and show pages: the
 * ratings, the overview, the credits and the cast row with its cards.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.Detail
import java.util.Locale

/** The scores that are known (a missing one is negative): IMDb, Rotten Tomatoes, Metacritic, TMDB. */
@Composable
fun Ratings(imdb: Double, rt: Int, detail: Detail?) {
    val scores = listOfNotNull(
        if (imdb > 0) "IMDb" to String.format(Locale.ROOT, "%.1f", imdb) else null,
        if (rt >= 0) "Rotten Tomatoes" to "$rt%" else null,
        detail?.meta?.takeIf { it >= 0 }?.let { "Metacritic" to "$it" },
        detail?.tmdb?.takeIf { it > 0 }?.let { "TMDB" to String.format(Locale.ROOT, "%.1f", it) },
    )
    if (scores.isEmpty()) return
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        for ((source, score) in scores) {
            Column {
                Text(score, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(source, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The overview text; nothing while there is none. */
@Composable
fun Overview(detail: Detail?) {
    val text = detail?.overview.orEmpty()
    if (text.isEmpty()) return
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
}

/** Director, writer, release date and awards, each line only when it is known. */
@Composable
fun Credits(detail: Detail?) {
    if (detail == null) return
    val lines = listOf("Director" to detail.director, "Writer" to detail.writer,
        "Released" to detail.released, "Awards" to detail.awards).filter { it.second.isNotEmpty() }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for ((label, value) in lines) {
            Row {
                Text(label, Modifier.width(88.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(value)
            }
        }
    }
}

/** "Cast" over a sideways row of cards, one a member. */
@Composable
fun CastRow(detail: Detail) {
    Column(Modifier.padding(vertical = 8.dp)) {
        Text("Cast", Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = MaterialTheme.typography.titleMedium)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(detail.cast.size) { i -> CastCard(detail.cast, i) }
        }
    }
}
