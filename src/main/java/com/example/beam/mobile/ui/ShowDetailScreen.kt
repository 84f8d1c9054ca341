/*
 * The show page (route show/{key}): the show of the profile's library with that key, its detail
 * and episodes loaded from the TV, as the rows of ShowDetailLazyContent; a key that is not in the
 * library gets MissingTitle instead. Its downloads go to the queue of queueDownloads.
 */
package com.example.beam.mobile.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Detail
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show

@Composable
fun ShowDetailScreen(key: String, kids: Boolean, onBack: () -> Unit, bottomBar: Dp) {
    val shows by BeamStore.viewShows.collectAsState()
    val show = shows.firstOrNull { it.key == key }
    if (show == null) {
        MissingTitle(onBack = onBack)
        return
    }
    val details by BeamStore.details.collectAsState()
    val detail = details[key]
    val episodes by BeamStore.episodes.collectAsState()
    val eps = episodes[key]
    // As on the movie page, the rows below the header wait for the detail, or 600 ms.
    val loadedNow = rememberUpdatedState(detail != null)
    val waited = remember(key) { mutableStateOf(false) }
    LaunchedEffect(key) { loadShowDetail(key) }
    LaunchedEffect(key) { loadEpisodes(key) }
    LaunchedEffect(key) { waitForDetailReady(waited, loadedNow) }
    val seasons = eps.orEmpty().map { it.season }.distinct()
    // The next episode is the first unwatched one, as when a show is played from its card; none
    // left gives -1.
    val nextIndex = eps?.indexOfFirst { !it.watched } ?: -1
    // The season chip picked, else the next episode's season, else the first.
    val picked = rememberSaveable(key) { mutableIntStateOf(-1) }
    val season = picked.intValue.takeIf { it in seasons }
        ?: eps?.getOrNull(nextIndex)?.season ?: seasons.firstOrNull() ?: 1
    val downloads by Downloads.items.collectAsState()
    val offline = BeamStore.offline.collectAsState()
    val showMenu = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val listState = rememberLazyListState()
    val scrim = MaterialTheme.colorScheme.background
    LazyColumn(
        Modifier.fillMaxSize().drawWithContent(StatusScrimDraw(WindowInsets.statusBars, listState, scrim)),
        state = listState,
        contentPadding = PaddingValues(bottom = bottomBar + 24.dp),
        content = ShowDetailLazyContent(
            ready = loadedNow.value || waited.value,
            kids = kids,
            seasons = seasons,
            eps = eps,
            detail = detail,
            show = show,
            onBack = onBack,
            listState = listState,
            offlineState = offline,
            showMenu = showMenu,
            startDownload = { queueDownloads(ctx, permission, it) },
            season = season,
            nextIndex = nextIndex,
            ctx = ctx,
            pickedSeasonState = picked,
            downloads = downloads.associateBy { it.key },
        ),
    )
}

@Composable
internal fun ShowRatings(show: Show, detail: Detail?) {
    Ratings(show.imdb, show.rt, detail)
}

/** The show's files: their codecs, total size and where the TV keeps them. */
@Composable
internal fun ShowTagsContent(show: Show) {
    Tags(listOf(show.video, show.audio, size(show.size), source(show.src)))
}

/** The title of a show's only season; season 0 holds the specials. */
@Composable
internal fun SeasonTitle(seasons: List<Int>) {
    val season = seasons.first()
    Text(if (season == 0) "Specials" else "Season $season",
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
}

/** An episode row's key in the list: the episode's own key. */
internal val episodeItemKey: (Episode) -> Any = { it.key }

internal val episodeItemContentType: (Episode) -> Any? = { "episode" }

/** What the TV shows while [episode] starts, as the player titles it: "Show · S1 E2 · Title". */
internal fun tvTitle(showTitle: String, episode: Episode): String =
    "$showTitle · S${episode.season} E${episode.number} · ${episode.title}"
