/*
 * Draws one lazy-list dashboard item as a titled poster row. The kind value picks the title, the
 * BeamAppGoTab1 instance, the card composable and the click action. Show rows get a remembered
 * YourWeekShowAction, and the top-rated movie row gets a MovieAction. Both are rebuilt only when
 * onShow or the item changes. Because onShow accepts Any, one callback serves every row.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import coil.util._Logs
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show

// Dashboard item holding one poster shelf; `kind` picks the shelf and its card.
// The click callback is typed (Any) -> Unit so it serves show and movie shelves alike.
internal class DashboardShowsItem(
    private val azShows: List<Any>,
    private val cardWidth: Float,
    private val onShow: (Any) -> Unit,
    private val kind: Int,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // When the flags report no change and the composer is skipping, the item is left as it
        // was.
        if ((p3 and 0x11) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        // Kind 0 gives "TV Shows", 1 gives "Top rated movies", 2 gives "Top rated shows" and 3
        // gives a second "TV Shows" row. Any other value, for example 4 or -1, gives "Next up".
        // The item list must hold the type that the chosen row's lambda expects.
        when (kind) {
            0 -> PosterRow("TV Shows", azShows, BeamAppGoTab1.instance25, cardWidth, _Logs.composableLambda(p2, -2093854892) { show: Show, modifier: Modifier, composer: Composer, flags: Int ->
                // Click handler remembered per (onShow, show).
                composer.startReplaceableGroup(1875949714)
                // The or operator, not ||, is used so that both checks always run and their slots
                // stay in step.
                val changed = composer.changed(onShow) or composer.changedInstance(show)
                var onClick = composer.rememberedValue()
                if (changed || onClick === Composer.Empty) {
                    // This row passes 4 to YourWeekShowAction, while the other show rows pass 2, 3
                    // and 5. Changing one value does not affect the other rows.
                    onClick = YourWeekShowAction(onShow, show, 4)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                @Suppress("UNCHECKED_CAST")
                ShowCard(show, modifier, show.year, onClick as () -> Unit, composer, (flags and 0xe) or (flags and 0x70))
            }, p2, 24966)
            // Here onShow is handed to MovieAction, which expects a String callback. This compiles
            // because a function taking Any also accepts the movie key.
            1 -> PosterRow("Top rated movies", azShows, BeamAppGoTab1.instance20, cardWidth, _Logs.composableLambda(p2, 1714211294) { movie: Movie, modifier: Modifier, composer: Composer, flags: Int ->
                composer.startReplaceableGroup(1875952045)
                val changed = composer.changed(onShow) or composer.changedInstance(movie)
                var onClick = composer.rememberedValue()
                if (changed || onClick === Composer.Empty) {
                    onClick = MovieAction(movie, onShow)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                // Default mask 4: the rated flag is left at its default.
                @Suppress("UNCHECKED_CAST")
                MovieCard(movie, modifier, false, onClick as () -> Unit, composer, (flags and 0xe) or (flags and 0x70), 4)
            }, p2, 24966)
            // This branch matches the kind 0 row apart from its title, its instance21 and the
            // value 2 passed to the action.
            2 -> PosterRow("Top rated shows", azShows, BeamAppGoTab1.instance21, cardWidth, _Logs.composableLambda(p2, 452220931) { show: Show, modifier: Modifier, composer: Composer, flags: Int ->
                composer.startReplaceableGroup(1875952816)
                val changed = composer.changed(onShow) or composer.changedInstance(show)
                var onClick = composer.rememberedValue()
                if (changed || onClick === Composer.Empty) {
                    onClick = YourWeekShowAction(onShow, show, 2)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                @Suppress("UNCHECKED_CAST")
                ShowCard(show, modifier, show.year, onClick as () -> Unit, composer, (flags and 0xe) or (flags and 0x70))
            }, p2, 24966)
            // Kind 3 shows the same "TV Shows" title as kind 0, but it uses instance23 and passes
            // 3.
            3 -> PosterRow("TV Shows", azShows, BeamAppGoTab1.instance23, cardWidth, _Logs.composableLambda(p2, 777404078) { show: Show, modifier: Modifier, composer: Composer, flags: Int ->
                composer.startReplaceableGroup(1875953448)
                val changed = composer.changed(onShow) or composer.changedInstance(show)
                var onClick = composer.rememberedValue()
                if (changed || onClick === Composer.Empty) {
                    onClick = YourWeekShowAction(onShow, show, 3)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                @Suppress("UNCHECKED_CAST")
                ShowCard(show, modifier, show.year, onClick as () -> Unit, composer, (flags and 0xe) or (flags and 0x70))
            }, p2, 24966)
            else -> PosterRow("Next up", azShows, BeamAppGoTab1.instance26, cardWidth, _Logs.composableLambda(p2, -901791749) { show: Show, modifier: Modifier, composer: Composer, flags: Int ->
                composer.startReplaceableGroup(1875950373)
                // Only this fallback row draws NextUpCard, which, unlike ShowCard, gets no year
                // argument.
                val changed = composer.changed(onShow) or composer.changedInstance(show)
                var onClick = composer.rememberedValue()
                if (changed || onClick === Composer.Empty) {
                    onClick = YourWeekShowAction(onShow, show, 5)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                // The cast holds because the slot holds a YourWeekShowAction, either set just
                // above or kept from an earlier pass.
                @Suppress("UNCHECKED_CAST")
                NextUpCard(show, modifier, onClick as () -> Unit, composer, (flags and 0xe) or (flags and 0x70))
            }, p2, 24966)
        }
    }
}
