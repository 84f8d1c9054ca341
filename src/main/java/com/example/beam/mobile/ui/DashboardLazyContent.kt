/*
 * Emits the dashboard's lazy list items from row data computed elsewhere. Hero and greeting always
 * come first, and an offline notice follows when offline. After that comes either a fixed offline
 * subset of rows or one row per entry in the module order. A row is skipped when its data is empty
 * or null, so a module with nothing to show leaves no gap. Keys are fixed strings, and contentType
 * groups items that share a layout so the list can reuse their compositions.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.unit.Dp
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.ContinueItem
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show
import kotlinx.coroutines.CoroutineScope

// The home screen's lazy list: hero, greeting, then the rows. For kids the
// continue rail is labelled "Keep watching".
internal fun LazyListScope.DashboardLazyContent(
    offline: Boolean,
    kids: Boolean,
    cont: List<ContinueItem>,
    azMovies: List<Movie>,
    azShows: List<Show>,
    order: List<HomeModule>,
    nextUp: List<Show>,
    pickOfDay: Movie?,
    week: WeekStats?,
    because: Pair<Movie, List<Movie>>?,
    spotlight: Show?,
    genres: List<GenreTile>,
    topMovies: List<Movie>,
    decades: List<DecadeShelf>,
    topShows: List<Show>,
    picks: List<HeroPick>,
    refreshing: Boolean,
    lst: LazyListState,
    scope: CoroutineScope,
    ctx: Context,
    shows: List<Show>,
    onShow: (String) -> Unit,
    movies: List<Movie>,
    onMovie: (String) -> Unit,
    part: PartOfDay,
    unseenMovies: List<Movie>,
    unstartedShows: List<Show>,
    date: String,
    conn: Conn,
    landW: Dp,
    cardW: Dp,
    rated: Boolean,
    onMovies: () -> Unit,
) {
    // Hero and greeting are emitted unconditionally, even offline or when every list is empty.
    item("hero", contentType = "hero") {
        DashboardHeader(
            picks, kids, refreshing, lst, scope, ctx, shows, offline,
            onShow = onShow, movies = movies, onMovie = onMovie,
        )(this)
    }
    item("greeting", contentType = "greeting") {
        DashboardGreetingItem(kids, part, unseenMovies, unstartedShows, movies, shows, onShow, onMovie, date, week)
    }
    // Only offline mode puts this notice between the greeting and the rows, and it receives conn
    // and refreshing.
    if (offline) item("offline", contentType = "notice") { DashboardPill(conn, refreshing) }
    // Computed once so both branches label the continue row the same way.
    val continueLabel = if (kids) "Keep watching" else "Continue watching"
    if (offline) {
        // Offline: only the continue row and the A-Z rows, no module rows.
        if (cont.isNotEmpty()) item("continue", contentType = "landscape") { DashboardContinueRow(continueLabel, cont, landW, onMovie, onShow, scope, ctx) }
        // Offline rows keep this fixed order whatever the home order list says.
        if (azMovies.isNotEmpty()) item("az-movies", contentType = "poster") { DashboardMoviesItem(azMovies, cardW, rated, onMovie, 1)(this) }
        if (azShows.isNotEmpty()) item("az-shows", contentType = "poster") { DashboardShelfItem(azShows, cardW, onShow, 3)(this) }
    } else {
        // One item per module, in the order given by the home order list.
        for (m in order) when (m) {
            // Keys repeat across the two branches, but only one branch runs. Within this loop each
            // module must appear at most once in order, since a lazy list rejects duplicate keys.
            HomeModule.Continue -> if (cont.isNotEmpty()) item("continue", contentType = "landscape") { DashboardContinueRow(continueLabel, cont, landW, onMovie, onShow, scope, ctx) }
            // Next-up reuses the generic tile row at landscape width rather than poster width.
            HomeModule.NextUp -> if (nextUp.isNotEmpty()) item("next", contentType = "landscape") { DashboardShelfItem(nextUp, landW, onShow, 4)(this) }
            HomeModule.Pick -> if (pickOfDay != null) item("pick", contentType = "pick") { MovieOfTheDay(pickOfDay, kids, DashboardPlayMovie(ctx, pickOfDay), MovieAction(pickOfDay, onMovie)) }
            HomeModule.Week -> if (week != null) item("week", contentType = "week") { DashboardWeekCard(week, onShow) }
            // The pair is split into its movie and its movie list as separate arguments.
            HomeModule.Because -> if (because != null) item("because", contentType = "poster") { BecauseYouWatchedRow(because.first, because.second, cardW, rated, onMovie)(this) }
            // In this branch offline is always false.
            HomeModule.Spotlight -> if (spotlight != null) item("spotlight", contentType = "spotlight") { ShowSpotlightItem(spotlight, kids, offline, onShow, scope, ctx)(this) }
            HomeModule.Genres -> if (genres.isNotEmpty()) item("genres", contentType = "genres") { GenreGrid(genres, !kids, MovieGenreSelector(onMovies)) }
            // Top movies use the plain tile row, unlike the A-Z movie row, which also takes rated.
            HomeModule.TopMovies -> if (topMovies.isNotEmpty()) item("top-movies", contentType = "poster") { DashboardShelfItem(topMovies, cardW, onMovie, 1)(this) }
            HomeModule.Decades -> if (decades.isNotEmpty()) item("decades", contentType = "decades") {
                // A decade card opens one of its movies, picked at random (shelfPick).
                Column {
                    RowTitle("Through the decades")
                    LazyRow(contentPadding = RowPadding, horizontalArrangement = RowSpacing) { decadeRow(decades) { d -> shelfPick(movies, d, onMovie) } }
                }
            }
            HomeModule.TopShows -> if (topShows.isNotEmpty()) item("top-shows", contentType = "poster") { DashboardShelfItem(topShows, cardW, onShow, 2)(this) }
            // Uses the same key and row as the offline A-Z movies item, so this item keeps its key
            // when the mode switches.
            HomeModule.AllMovies -> if (azMovies.isNotEmpty()) item("az-movies", contentType = "poster") { DashboardMoviesItem(azMovies, cardW, rated, onMovie, 0)(this) }
            HomeModule.AllShows -> if (azShows.isNotEmpty()) item("az-shows", contentType = "poster") { DashboardShelfItem(azShows, cardW, onShow, 0)(this) }
        }
    }
}
