/*
 * Supplies decade shelf cards and poster tiles to lazy Compose lists, and picks a random movie for
 * a chosen decade shelf.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.remember
import com.example.beam.mobile.data.Movie

/** Decade shelf cards in a row. */
fun LazyListScope.decadeRow(decades: List<DecadeShelf>, onPick: (String) -> Unit) {
    items(decades, key = { it.decade }, contentType = { "decade" }) { d ->
        val pick = remember(onPick, d) { { onPick(d.key) } }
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
