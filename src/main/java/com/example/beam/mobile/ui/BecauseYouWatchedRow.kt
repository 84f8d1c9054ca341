/*
 * Lazy-list item that shows a poster row of movies titled after a seed movie, and passes poster
 * taps to onMovie.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.example.beam.mobile.data.Movie

internal class BecauseYouWatchedRow(
    val seed: Movie,
    val list: List<Movie>,
    val cardWidth: Dp,
    val rated: Boolean,
    val onMovie: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope
    ): Unit {
        PosterRow(
            title = "Because you watched " + seed.title,
            items = list,
            key = BeamAppFunctions.becauseYouWatchedKey::invoke,
            cardWidth = cardWidth,
        ) { movie, width -> MovieCard(movie, Modifier.width(width), rated, MovieAction(movie, onMovie)) }

        return
    }
}
