/*
 * Holds the home screen's kids flag and navigation callbacks and, on invoke, forwards all six
 * unchanged to HomeScreen, which does all the rendering.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.ContinueItem
import com.example.beam.mobile.data.HistoryItem
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private class HomeScreenContent(
    private val kids: Boolean,
    private val onMovie: (Any?) -> Unit,
    private val onShow: (Any?) -> Unit,
    private val onMovies: () -> Unit,
    private val onSettings: () -> Unit,
    private val onDownloads: () -> Unit
) {
    @Composable
    fun invoke() {
        HomeScreen(kids = kids, onMovie = onMovie, onShow = onShow, onMovies = onMovies, onSettings = onSettings, onDownloads = onDownloads)
    }
}

/**
 * The home tab: the library as the store holds it (the kids view of it in kids mode, the saved
 * downloads while offline), drawn by [Dashboard]. Movies and shows open by key. With nothing to
 * show, the connection message says why, with the way to the settings or the downloads.
 */
@Composable
fun HomeScreen(
    kids: Boolean,
    onMovie: (String) -> Unit,
    onShow: (String) -> Unit,
    onMovies: () -> Unit,
    onSettings: () -> Unit,
    onDownloads: () -> Unit,
) {
    val movies by BeamStore.viewMovies.collectAsState()
    val shows by BeamStore.viewShows.collectAsState()
    val allMovies by BeamStore.movies.collectAsState()
    val history by BeamStore.history.collectAsState()
    val conn by BeamStore.conn.collectAsState()
    val refreshing by BeamStore.refreshing.collectAsState()
    val offline by BeamStore.offline.collectAsState()
    if (movies.isEmpty() && shows.isEmpty() && !offline) {
        ConnectionMessage(conn, refreshing, onSettings, onDownloads, kids)
        return
    }
    val cont = remember(history, movies, shows) { continueItems(history, movies, shows) }
    val wide = isWide()
    Dashboard(
        kids, movies, shows, allMovies, history, cont, offline, conn, refreshing,
        if (wide) 140.dp else 112.dp, if (wide) 300.dp else 240.dp, onMovie, onShow, onMovies,
    )
}

/**
 * The home list (DashboardLazyContent) over the rows built from the library, the history and the
 * home settings: genres and decades only while those settings keep them. The clock ticks each
 * minute, so the greeting, the week and the day's picks follow the time.
 */
@Composable
fun Dashboard(
    kids: Boolean,
    movies: List<Movie>,
    shows: List<Show>,
    allMovies: List<Movie>,
    history: List<HistoryItem>,
    cont: List<ContinueItem>,
    offline: Boolean,
    conn: Conn,
    refreshing: Boolean,
    cardW: Dp,
    landW: Dp,
    onMovie: (String) -> Unit,
    onShow: (String) -> Unit,
    onMovies: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lst = rememberLazyListState()
    val clock = produceState(System.currentTimeMillis().let { HomeClock(it, TimeZone.getDefault().getOffset(it).toLong()) }, producer = RunClock)
    val hour = remember(clock) { DashboardHourKey(clock) }()
    val day = hour / 24
    val genresOn by BeamStore.homeGenres.collectAsState()
    val decadesOn by BeamStore.homeDecades.collectAsState()

    val part = PartOfDay.Companion.of((hour % 24).toInt())
    val date = remember(day) { SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(Date(clock.value.now)) }
    val order = HomeModule.entries.filter { (it != HomeModule.Genres || genresOn) && (it != HomeModule.Decades || decadesOn) }
    val unseenMovies = remember(movies) { movies.filter { !it.watched && it.prog == 0 } }
    val unstartedShows = remember(shows) { shows.filter { it.watchedCount == 0 && !it.inProgress } }
    val azMovies = remember(movies) { movies.sortedBy { it.title.lowercase(Locale.ROOT) } }
    val azShows = remember(shows) { shows.sortedBy { it.title.lowercase(Locale.ROOT) } }
    val next = remember(shows, cont) { nextUp(shows, cont) }
    val week = remember(history, allMovies, shows, day) { weekStats(history, allMovies, shows, clock.value) }
    val pickOfDay = remember(unseenMovies, movies, day) { ofTheDay(unseenMovies.ifEmpty { movies }, day) }
    val spotlight = remember(unstartedShows, day) { ofTheDay(unstartedShows, day) }
    val becauseRow = remember(history, movies) { because(history, movies) }
    val genres = remember(movies, kids) { genreTiles(movies, kids) }
    val topMovies = remember(movies, kids) { movies.filter { it.imdb > 0 }.sortedWith(PicksByImdb(1, kids)).take(20) }
    val topShows = remember(shows, kids) { shows.filter { it.imdb > 0 }.sortedWith(PicksByImdb(0, kids)).take(20) }
    val decades = remember(movies) { decadeShelves(movies) }
    val picks = remember(cont, movies, shows, history, kids) {
        heroPicks(cont, movies, shows, taste(history, movies, shows, kids), kids)
    }

    // The first pick's detail (its backdrop and logo) first, then the others'.
    LaunchedEffect(picks.firstOrNull()) { HeroDetailPrefetch(picks.firstOrNull())() }
    LaunchedEffect(picks, offline) { PickDetailsPrefetch(offline, picks.map { it.detailKey to it.isShow })() }

    LazyColumn(Modifier.fillMaxSize(), state = lst) {
        DashboardLazyContent(
            offline, kids, cont, azMovies, azShows, order, next, pickOfDay, week, becauseRow, spotlight, genres,
            topMovies, decades, topShows, picks, refreshing, lst, scope, ctx, shows, onShow, movies, onMovie, part,
            unseenMovies, unstartedShows, date, conn, landW, cardW, !kids, onMovies,
        )
    }
}
