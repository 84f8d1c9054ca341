/*
 * The movie page (route movie/{key}): the movie of the profile's library with that key, its detail
 * loaded from the TV, as the rows of MovieDetailLazyContent; a key that is not in the library
 * gets MissingTitle instead. Its downloads go to the queue of queueDownloads.
 */
package com.example.beam.mobile.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Detail
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Movie

@Composable
fun MovieDetailScreen(key: String, kids: Boolean, onBack: () -> Unit, bottomPad: Dp) {
    val movies by BeamStore.viewMovies.collectAsState()
    val movie = movies.firstOrNull { it.key == key }
    if (movie == null) {
        MissingTitle(
            onBack = onBack,
        )
        return
    }
    val details by BeamStore.details.collectAsState()
    val detail = details[key]
    // The rows below the header wait for the detail, or 600 ms when it is slow to come.
    val loadedNow = rememberUpdatedState(detail != null)
    val waited = remember(key) { mutableStateOf(false) }
    LaunchedEffect(key) { loadMovieDetail(key) }
    LaunchedEffect(key) { waitForDetailReady(waited, loadedNow) }
    val downloads by Downloads.items.collectAsState()
    val offline = BeamStore.offline.collectAsState()
    val ctx = LocalContext.current
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val listState = rememberLazyListState()
    val scrim = MaterialTheme.colorScheme.background
    LazyColumn(
        Modifier.fillMaxSize().drawWithContent(StatusScrimDraw(WindowInsets.statusBars, listState, scrim)),
        state = listState,
        contentPadding = PaddingValues(bottom = bottomPad + 24.dp),
        content = MovieDetailLazyContent(
            ready = loadedNow.value || waited.value,
            kids = kids,
            detail = detail,
            movie = movie,
            onBack = onBack,
            listState = listState,
            // As on the home page: resumed only when started and not yet watched.
            resumable = !movie.watched && movie.prog in 1..99,
            download = downloads.firstOrNull { it.key == key },
            startDownload = { queueDownloads(ctx, permission, it) },
            offlineState = offline,
        ),
    )
}

@Composable
internal fun RatingsContent(movie: Movie, detail: Detail?) {
    Ratings(movie.imdb, movie.rt, detail)
}

/** The movie page's overview (1), credits (2) or cast (3) row. */
@Composable
internal fun OverviewContent(detail: Detail?, row: Int) {
    when (row) {
        1 -> Overview(detail)
        2 -> Credits(detail)
        // The page adds the cast row only for a detail with a cast.
        else -> CastRow(detail!!)
    }
}

/** The movie's file: its codecs, size and where the TV keeps it. */
@Composable
internal fun TagsContent(movie: Movie) {
    Tags(listOf(movie.video, movie.audio, size(movie.size), source(movie.src)))
}

/** The page for a key that is not in the library (or not in this profile's part of it). */
@Composable
fun MissingTitle(onBack: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("This title isn't in the library", style = MaterialTheme.typography.titleMedium)
        Button(onBack) {
            Text("Back")
        }
    }
}
