/*
 * Draws one lazy-list dashboard item as a titled "Movies" poster row. Each card gets a click
 * handler that is remembered across recompositions and forwards the movie key to onMovie. The kind
 * value only decides which BeamAppFunctions instance keys the row, and both branches build the same
 * cards and handlers.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.example.beam.mobile.data.Movie

// Dashboard item holding a "Movies" poster shelf; `kind` picks the shelf variant.
internal class DashboardMoviesItem(
    private val azMovies: List<Movie>,
    private val cardWidth: Dp,
    private val rated: Boolean,
    private val onMovie: (String) -> Unit,
    private val kind: Int,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // With kind 0 the row uses allMoviesKey. Any other value, such as 1 or -3, falls to
        // offlineMoviesKey.
        val key = if (kind == 0) BeamAppFunctions.allMoviesKey else BeamAppFunctions.offlineMoviesKey
        PosterRow("Movies", azMovies, key::invoke, cardWidth) { movie: Movie, width: Dp ->
            // Click handler remembered per (onMovie, movie).
            val onClick = remember(onMovie, movie) { MovieAction(movie, onMovie) }
            MovieCard(movie, Modifier.width(width), rated, onClick)
        }
    }
}
