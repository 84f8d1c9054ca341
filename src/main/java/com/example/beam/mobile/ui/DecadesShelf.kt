/*
 * Supplies decade shelf cards and poster tiles to lazy Compose lists, and picks a random movie for
 * a chosen decade shelf.
 * A decade card is painted with the decade wash (DecadeWashLayer).
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.Movie

/** Decade shelf cards in a row. */
fun LazyListScope.decadeRow(decades: List<DecadeShelf>, onPick: (DecadeShelf) -> Unit) {
    items(decades, key = { it.decade }, contentType = { "decade" }) { d ->
        val pick = remember(onPick, d) { { onPick(d) } }
        DecadeCard(d, pick)
    }
}

/** Grid items as poster tiles. */
fun LazyGridScope.decadeGrid(items: List<GridItem>, onPick: (String) -> Unit) {
    items(items, key = { it.key }, contentType = { "poster" }) { g ->
        val pick = remember(onPick, g) { { onPick(g.key) } }
        PosterCard(g.title, g.subtitle, g.poster, g.watched, g.progress, onClick = pick)
    }
}

/**
 * Picks one random unwatched movie from the decade of [d], falling back to any
 * movie of that decade, and passes its key to [onPick].
 */
fun shelfPick(movies: List<Movie>, d: DecadeShelf, onPick: (String) -> Unit) {
    val inDecade = movies.filter { m ->
        val y = m.year.take(4).toIntOrNull() ?: 0
        // For example, decade 1980 covers 1980 through 1989, so "1987-05" is included.
        y in d.decade until d.decade + 10
    }
    val fresh = inDecade.filter { !it.watched }.ifEmpty { inDecade }
    // If the decade has no movies, randomOrNull returns null and onPick is never called.
    fresh.randomOrNull()?.let { onPick(it.key) }
}

/**
 * A decade's card: "1990s" and its movie count over the decade wash, whose three hues follow the
 * decade, and a bar of its share of the movies.
 */
@Composable
fun DecadeCard(d: DecadeShelf, onClick: () -> Unit) {
    val hue = (d.decade / 10 % 10) * 36f
    val wash = remember(d.decade) { DecadeWashLayer(0, listOf(hue, (hue + 40f) % 360f, (hue + 80f) % 360f)) }
    Column(
        Modifier.size(150.dp, 96.dp).clip(RoundedCornerShape(12.dp)).drawWithCache { wash(this) as DrawResult }
            .clickable(onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Text("${d.decade}s", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(plural("movie", d.count), color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelMedium)
        ShareBar(d.share)
    }
}
