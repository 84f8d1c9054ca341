/*
 * The Downloads tab: what the phone holds from the TV and what is on its way, from
 * Downloads.items. With downloads it is the list of DownloadsListContent; with none, the empty
 * state of EmptyDownloads. The fixed labels of both are in DownloadsScreenLabels.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Downloads

/**
 * The downloads of the profile ([kids]: the kids' titles only): finished movies, finished episodes
 * by show (in season and episode order) and the rest in progress. The empty state's buttons open
 * Movies ([onMovies]), TV Shows ([onShows]) and the connection settings ([onSettings]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(kids: Boolean, onMovies: () -> Unit, onShows: () -> Unit, onSettings: () -> Unit) {
    val ctx = LocalContext.current
    val allDelegate = Downloads.items.collectAsState()
    val all by allDelegate
    val conn by BeamStore.conn.collectAsState()
    val mine = if (kids) all.filter { it.kids } else all
    val done = mine.filter { it.state == DlState.DONE }
    val shows = done.filter { it.isEpisode }.groupBy { it.showKey }.values
        .map { eps -> eps.sortedWith(compareBy({ it.season }, { it.number })) }
    val bytes = done.sumOf { it.size }
    // Read again whenever the finished files change.
    val free = remember(bytes) { ctx.filesDir.usableSpace }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = DownloadsScreenLabels.title,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
        if (mine.isEmpty()) {
            EmptyDownloads(kids, conn, onMovies, onShows, onSettings)
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                DownloadsListContent(
                    mine.filter { it.state != DlState.DONE }, bytes, done.filter { !it.isEpisode }, free, shows, ctx,
                    allDelegate, kids, done.size,
                )(this)
            }
        }
    }
}

/**
 * Nothing downloaded: the three steps of a download, then the way to a title (Movies, TV Shows)
 * while the TV answers, or else the way back to it (the connection settings, which kids don't
 * get, and another try).
 */
@Composable
fun EmptyDownloads(kids: Boolean, conn: Conn, onMovies: () -> Unit, onShows: () -> Unit, onSettings: () -> Unit) {
    val labels = DownloadsScreenLabels
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(BeamIcons.Download, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
        Text("Nothing downloaded yet", style = MaterialTheme.typography.titleMedium)
        Text(
            "Titles you download play on this phone, with or without the TV.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
        )
        labels.steps()
        if (conn == Conn.Online) {
            Button(onMovies, content = labels.browseMovies)
            OutlinedButton(onShows, content = labels.browseShows)
        } else {
            if (!kids) Button(onSettings, content = labels.connectionSettings)
            OutlinedButton({ BeamStore.refresh() }, content = labels.tryAgain)
        }
    }
}
