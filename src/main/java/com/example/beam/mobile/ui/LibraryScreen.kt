/*
 * Shows the Movies or TV Shows poster grid and its browse controls. Store flows are mapped into
 * GridItem rows, then narrowed by download status, search text, watch state and genre, and sorted.
 * The result feeds a lazy grid under an app bar, an optional search field and a row of filter
 * chips. Other code can set movieGenreRequest to open the Movies grid on one genre; the Movies
 * screen applies it and resets it to -1. Browse state is saved separately for each kind, and a
 * counter swaps in a fresh grid state when scroll must restart.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Downloads
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale

/**
 * The poster grid shared by Movies and TV shows, built from the
 * [BeamStore.viewMovies] / [BeamStore.viewShows] projections.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(kind: LibraryKind, kids: Boolean, onOpen: (String) -> Unit, onSettings: () -> Unit, onDownloads: () -> Unit) {
    // Both lists are collected whatever the kind, so the mapping below is keyed on both and
    // recomputes when either changes.
    val movies by BeamStore.viewMovies.collectAsState()
    val shows by BeamStore.viewShows.collectAsState()
    val conn by BeamStore.conn.collectAsState()
    val refreshing by BeamStore.refreshing.collectAsState()

    // rememberSaveable per kind so the browse controls (search / sort / filter / genre / scroll)
    // survive recreation instead of snapping back to defaults.
    var query by rememberSaveable(kind) { mutableStateOf("") }
    var searching by rememberSaveable(kind) { mutableStateOf(false) }
    var sort by rememberSaveable(kind) { mutableStateOf(SortBy.TITLE) }
    var filter by rememberSaveable(kind) { mutableStateOf(WatchFilter.ALL) }
    var genre by rememberSaveable(kind) { mutableIntStateOf(-1) }
    var downloadedOnly by rememberSaveable(kind) { mutableStateOf(false) }
    // Plain remember, so an open sort menu is not restored after recreation, unlike the saved
    // controls above.
    var sortMenu by remember { mutableStateOf(false) }
    // Bumping this counter is the only way scroll resets: the grid state below is keyed on it.
    var gridEpoch by rememberSaveable(kind) { mutableIntStateOf(0) }

    // A pending genre request opens the Movies grid on that genre with the other controls reset.
    val movieRequest by movieGenreRequest.collectAsState()
    // Keyed on the request value, so each new id reruns the effect. Writing -1 back reruns it once
    // more, and that run does nothing. The TV screen never consumes a request, so it stays pending
    // until the Movies screen is shown.
    LaunchedEffect(movieRequest) {
        if (kind == LibraryKind.MOVIES && movieRequest >= 0) {
            genre = movieRequest; filter = WatchFilter.ALL; query = ""; searching = false
            downloadedOnly = false
            gridEpoch++              // fresh grid: reset scroll to the top
            movieGenreRequest.value = -1   // consume the request
        }
    }

    // key(gridEpoch) gives a new composition slot for each epoch, so rememberLazyGridState builds
    // a fresh state at the top. Within one epoch the saved scroll position is kept.
    val listState = key(gridEpoch) { rememberLazyGridState() }
    val downloads by Downloads.items.collectAsState()
    // derivedStateOf recomputes the key set only when downloads changes, and remember(kind)
    // rebuilds it if the kind flips.
    val downloadedKeys by remember(kind) {
        derivedStateOf { if (kind == LibraryKind.MOVIES) Downloads.movieKeys(downloads) else Downloads.showKeys(downloads) }
    }

    val all = remember(movies, kind, shows) {
        if (kind == LibraryKind.MOVIES) {
            // For movies the year is also the subtitle. inProgress means started but unwatched,
            // e.g. prog 30 with watched false gives true.
            movies.map { GridItem(it.key, it.title, it.year, it.poster, it.year, it.watched, it.prog, !it.watched && it.prog > 0,
                it.genres, it.imdb, it.lastPlayed) }
        } else {
            shows.map {
                // Needs a positive episode count, so a show with 0 episodes is never marked done.
                val done = it.episodeCount > 0 && it.watchedCount >= it.episodeCount
                val subtitle = when {
                    done -> "Watched"
                    // For example, 3 of 10 episodes gives "3/10 watched".
                    it.watchedCount > 0 -> "${it.watchedCount}/${it.episodeCount} watched"
                    else -> listOf(it.year, "${it.episodeCount} episodes").filter { s -> s.isNotEmpty() }.joinToString(" \u00b7 ")
                }
                GridItem(it.key, it.title, it.year, it.poster, subtitle, done,
                    if (!done && it.episodeCount > 0) it.watchedCount * 100 / it.episodeCount else 0,
                    it.inProgress || it.watchedCount in 1 until it.episodeCount,
                    it.genres, it.imdb, it.lastPlayed)
            }
        }
    }

    // Genre browsing: only the genres actually present, most common first.
    val presentGenres = remember(all, kids) {
        // Counts each genre id across all items and orders them by frequency. The sort is stable,
        // so ties keep first-seen order. Ids that Genres.name maps to null for this kids setting
        // are dropped.
        all.flatMap { it.genres }.groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }.map { it.key }
            .filter { Genres.name(it, kids) != null }
    }

    val shown = remember(all, query, sort, filter, genre, downloadedOnly, downloadedKeys) {
        // Both the query and the titles are lowercased in Locale.ROOT, so matching does not depend
        // on the device language. A whitespace-only query matches everything.
        val q = query.trim().lowercase(Locale.ROOT)
        // The sequence chains the filters lazily, and toList below materialises the result once,
        // after sorting.
        val filtered = all.asSequence()
            // True when the filter flag is off, or when the item's key is in the selected set.
            .filter { !downloadedOnly || it.key in downloadedKeys }
            .filter { q.isEmpty() || it.title.lowercase(Locale.ROOT).contains(q) }
            .filter {
                when (filter) {
                    WatchFilter.ALL -> true
                    WatchFilter.UNWATCHED -> !it.watched
                    WatchFilter.IN_PROGRESS -> it.inProgress
                }
            }
            .filter { genre < 0 || genre in it.genres }
        // Each branch is a stable sortedBy on one field, so items with equal keys keep the store's
        // order.
        // Title goes A to Z; the others descend: newest, highest and most recent first.
        when (sort) {
            SortBy.TITLE -> filtered.sortedBy { g -> g.title }
            SortBy.YEAR -> filtered.sortedByDescending { g -> g.year }
            SortBy.RATING -> filtered.sortedByDescending { g -> g.imdb }
            SortBy.RECENT -> filtered.sortedByDescending { g -> g.lastPlayed }
        }.toList()
    }

    val offline by BeamStore.offline.collectAsState()

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(if (kind == LibraryKind.MOVIES) "Movies" else "TV Shows") },
            actions = {
                IconButton(onClick = { searching = !searching; if (!searching) query = "" }) {
                    Icon(if (searching) Icons.Filled.Close else Icons.Filled.Search, "Search")
                }
                Box {
                    IconButton(onClick = { sortMenu = true }) {
                        // Tinted with the primary colour while downloaded-only is on, since that
                        // filter has no chip of its own.
                        Icon(BeamIcons.Sort, "Sort and filter",
                            tint = if (downloadedOnly) MaterialTheme.colorScheme.primary else LocalContentColor.current)
                    }
                    DropdownMenu(sortMenu, { sortMenu = false }) {
                        SortBy.entries.forEach { s ->
                            DropdownMenuItem(text = { Text(s.label) }, onClick = { sort = s; sortMenu = false },
                                leadingIcon = { if (s == sort) Icon(Icons.Filled.Check, null) })
                        }
                        // Toggles the download filter and closes the menu, alongside the sort
                        // options.
                        DropdownMenuItem(text = { Text("Downloaded only") },
                            onClick = { downloadedOnly = !downloadedOnly; sortMenu = false },
                            leadingIcon = { if (downloadedOnly) Icon(Icons.Filled.Check, null) })
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background))

        if (offline) OfflinePill(conn, refreshing, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))

        if (searching) {
            // Remembered inside the if block, so a new requester is made each time the field
            // appears.
            val focus = remember { FocusRequester() }
            val hint = if (kind == LibraryKind.MOVIES) "movies" else "shows"
            OutlinedTextField(query, { query = it },
                Modifier.fillMaxWidth().padding(horizontal = 12.dp).focusRequester(focus),
                placeholder = { Text("Search $hint") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine = true)
            // Runs once per appearance of the field. runCatching swallows any exception from
            // requestFocus.
            LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        }

        // Watch-filter chips, then one chip per present genre; tapping the selected genre clears it.
        LazyRow(contentPadding = PaddingValues(12.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(WatchFilter.entries) { f ->
                FilterChip(selected = f == filter, onClick = { filter = f }, label = { Text(f.label) })
            }
            // Keyed by genre id. Tapping the selected chip sets genre back to -1.
            items(presentGenres, key = { it }) { id ->
                FilterChip(selected = genre == id, onClick = { genre = if (genre == id) -1 else id },
                    label = { Text(Genres.name(id, kids) ?: "") })
            }
        }

        // With no items at all the problem is connectivity or an empty library, not the filters,
        // so the connection message is shown instead.
        if (all.isEmpty()) {
            ConnectionMessage(conn, refreshing, onSettings, onDownloads, kids = kids)
        } else if (shown.isEmpty()) {
            // Says "Nothing downloaded yet" only when the download filter is on and nothing of
            // this kind is downloaded; any other empty result is "No matches".
            Text(if (downloadedOnly && downloadedKeys.isEmpty()) "Nothing downloaded yet" else "No matches",
                Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // Adaptive columns use a larger minimum cell width on wide layouts, so more posters
            // fit per row as width grows.
            LazyVerticalGrid(GridCells.Adaptive(if (isWide()) 140.dp else 104.dp),
                Modifier.fillMaxSize(), state = listState,
                contentPadding = PaddingValues(12.dp, 4.dp, 12.dp, 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keyed by item key so cells keep their state across re-sorts. LazyVerticalGrid
                // requires these keys to be unique.
                items(shown, key = { it.key }) { g -> GridCell(g, onOpen = { onOpen(g.key) }) }
            }
        }
    }
}

/**
 * One poster of the grid, the phone's saved copy when there is one: a watched badge or the
 * progress along its foot, then the title and subtitle.
 */
@Composable
fun GridCell(item: GridItem, onOpen: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onOpen)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
        ) {
            AsyncImage(Downloads.savedArt(item.poster) ?: item.poster, null, Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop)
            if (item.watched) {
                Box(Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                    Badge(Icons.Filled.Check, MaterialTheme.colorScheme.primary)
                }
            } else if (item.progress > 0) {
                LinearProgressIndicator({ item.progress / 100f }, Modifier.fillMaxWidth().align(Alignment.BottomCenter))
            }
        }
        Text(item.title, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (item.subtitle.isNotEmpty()) {
            Text(item.subtitle, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
    }
}
