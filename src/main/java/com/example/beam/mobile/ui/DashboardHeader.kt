/*
 * Renders the top item of the dashboard's lazy list and picks one of three headers from the picks
 * and kids flags. With picks, a hero carousel gets callbacks built from the shared list state,
 * coroutine scope, show and movie lists and navigation lambdas. The other two branches read only
 * the kids flag.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show
import kotlinx.coroutines.CoroutineScope

internal class DashboardHeader(
    val picks: List<HeroPick>,
    val kids: Boolean,
    val refreshing: Boolean,
    val listState: LazyListState,
    val scope: CoroutineScope,
    val ctx: Context,
    val shows: List<Show>,
    val offline: Boolean,
    val onShow: (String) -> Unit,
    val movies: List<Movie>,
    val onMovie: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope
    ): Unit {
        // Picks take priority over the kids flag, so any picks show the carousel even in kids
        // mode.
        if (picks.isNotEmpty()) {
            HeroCarousel(
                picks,
                kids,
                refreshing,
                FirstItemScrollOffset(listState).let { offset -> { offset().toFloat() } },
                HeroPickPlay(scope, shows, onShow, movies, ctx, offline),
                HeroPickOpen(onShow, onMovie),
            )
        } else if (kids) {
            KidsHeader(Modifier.statusBarsPadding().padding(16.dp, 16.dp, 16.dp, 8.dp))
        } else {
            // With no picks and kids mode off, only a gap as tall as the status bar plus 16dp
            // keeps later rows clear of the bar.
            Spacer(Modifier.statusBarsPadding().height(16.dp))
        }

        return
    }
}
