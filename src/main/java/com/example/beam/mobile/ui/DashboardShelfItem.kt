/*
 * Draws one lazy-list dashboard item as a titled poster row. The kind value picks the title, the
 * BeamAppFunctions instance, the card composable and the click action. Show rows get a remembered
 * ShowKeyAction, and the top-rated movie row gets a MovieAction. Both are rebuilt only when
 * onOpen or the item changes. Because onOpen takes a key, one callback serves every row.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show

// Dashboard item holding one poster shelf; `kind` picks the shelf and its card.
// The click callback takes a key, so it serves show and movie shelves alike.
internal class DashboardShelfItem(
    private val items: List<Any>,
    private val cardWidth: Dp,
    private val onOpen: (String) -> Unit,
    private val kind: Int,
) : @Composable (LazyItemScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Kind 0 gives "TV Shows", 1 gives "Top rated movies", 2 gives "Top rated shows" and 3
        // gives a second "TV Shows" row. Any other value, for example 4 or -1, gives "Next up".
        // The item list must hold the type that the chosen row's lambda expects.
        when (kind) {
            0 -> PosterRow("TV Shows", items as List<Show>, BeamAppFunctions.allShowsKey::invoke, cardWidth) { show: Show, width: Dp ->
                // Click handler remembered per (onOpen, show).
                // This row passes 4 to ShowKeyAction, while the other show rows pass 2, 3
                // and 5. Changing one value does not affect the other rows.
                val onClick = remember(onOpen, show) { ShowKeyAction(onOpen, show, 4) }
                ShowCard(show, Modifier.width(width), show.year, onClick)
            }
            // Here onOpen is handed to MovieAction, which expects a String callback: the
            // movie key.
            1 -> PosterRow("Top rated movies", items as List<Movie>, BeamAppFunctions.topMoviesKey::invoke, cardWidth) { movie: Movie, width: Dp ->
                val onClick = remember(onOpen, movie) { MovieAction(movie, onOpen) }
                MovieCard(movie, Modifier.width(width), false, onClick)
            }
            // This branch matches the kind 0 row apart from its title, its topShowsKey and the
            // value 2 passed to the action.
            2 -> PosterRow("Top rated shows", items as List<Show>, BeamAppFunctions.topShowsKey::invoke, cardWidth) { show: Show, width: Dp ->
                val onClick = remember(onOpen, show) { ShowKeyAction(onOpen, show, 2) }
                ShowCard(show, Modifier.width(width), show.year, onClick)
            }
            // Kind 3 shows the same "TV Shows" title as kind 0, but it uses offlineShowsKey and
            // passes 3.
            3 -> PosterRow("TV Shows", items as List<Show>, BeamAppFunctions.offlineShowsKey::invoke, cardWidth) { show: Show, width: Dp ->
                val onClick = remember(onOpen, show) { ShowKeyAction(onOpen, show, 3) }
                ShowCard(show, Modifier.width(width), show.year, onClick)
            }
            else -> PosterRow("Next up", items as List<Show>, BeamAppFunctions.nextUpKey::invoke, cardWidth) { show: Show, width: Dp ->
                // Only this fallback row draws NextUpCard, which, unlike ShowCard, gets no year
                // argument.
                val onClick = remember(onOpen, show) { ShowKeyAction(onOpen, show, 5) }
                NextUpCard(show, Modifier.width(width), onClick)
            }
        }
    }
}
