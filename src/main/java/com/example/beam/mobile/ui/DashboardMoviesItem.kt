/*
 * Draws one lazy-list dashboard item as a titled "Movies" poster row. Each card gets a click
 * handler that is remembered across recompositions and forwards the movie key to onMovie. The kind
 * value only decides which BeamAppGoTab1 instance the row gets, and both branches build the same
 * cards and handlers.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import coil.util._Logs
import com.example.beam.mobile.data.Movie

// Dashboard item holding a "Movies" poster shelf; `kind` picks the shelf variant.
internal class DashboardMoviesItem(
    private val azMovies: List<Movie>,
    private val cardWidth: Float,
    private val rated: Boolean,
    private val onMovie: (String) -> Unit,
    private val kind: Int,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // When the flags report no change and the composer allows skipping, the whole item is
        // skipped and the row is not rebuilt.
        if ((p3 and 0x11) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        // With kind 0 the row uses instance24. Any other value, such as 1 or -3, falls to
        // instance22.
        when (kind) {
            0 -> PosterRow("Movies", azMovies, BeamAppGoTab1.instance24, cardWidth, _Logs.composableLambda(p2, -1287097646) { movie: Movie, modifier: Modifier, composer: Composer, flags: Int ->
                // Click handler remembered per (onMovie, movie).
                composer.startReplaceableGroup(1875949441)
                // The non-short-circuit or makes both changed checks run every time, so each keeps
                // its slot current. With || a true first check would skip the second.
                val changed = composer.changed(onMovie) or composer.changedInstance(movie)
                var onClick = composer.rememberedValue()
                if (changed || onClick === Composer.Empty) {
                    onClick = MovieAction(movie, onMovie)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                // The cast holds because the remembered slot was either just filled with a
                // MovieAction or kept one from an earlier composition. The flags keep bits 1 to 6,
                // the range for the movie and modifier arguments.
                @Suppress("UNCHECKED_CAST")
                MovieCard(movie, modifier, rated, onClick as () -> Unit, composer, (flags and 0xe) or (flags and 0x70), 0)
            }, p2, 24966)
            else -> PosterRow("Movies", azMovies, BeamAppGoTab1.instance22, cardWidth, _Logs.composableLambda(p2, -1316155536) { movie: Movie, modifier: Modifier, composer: Composer, flags: Int ->
                composer.startReplaceableGroup(1875953132)
                val changed = composer.changed(onMovie) or composer.changedInstance(movie)
                var onClick = composer.rememberedValue()
                if (changed || onClick === Composer.Empty) {
                    onClick = MovieAction(movie, onMovie)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                @Suppress("UNCHECKED_CAST")
                MovieCard(movie, modifier, rated, onClick as () -> Unit, composer, (flags and 0xe) or (flags and 0x70), 0)
            }, p2, 24966)
        }
    }
}
