/*
 * Draws the episode row at index i of items and wires each of its actions to the show, the full
 * eps list and that episode.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show

class ShowDetailScreenEpisodeItem(
    private val items: List<Episode>,
    private val downloads: Map<String, Download>,
    private val kids: Boolean,
    private val ctx: Context,
    private val show: Show,
    private val eps: List<Episode>,
    private val startDownload: (List<Download>) -> Unit,
    private val offlineState: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
    val ep = items[i]
    // The download is looked up by ep.key and is null when there is none. Downloading is barred
    // for kids profiles, and marking is barred while offline. The toggle flips the episode's
    // watched mark on the TV, and a tap plays the full list from this episode on.
    EpisodeRow(ep = ep, download = downloads[ep.key],
    showMenu = !kids, tvActions = !offlineState.value, onPlay = PlayEpisodesAction(ctx, show, eps, eps.indexOf(ep)), onToggleWatched = { BeamStore.setWatched(ep.key, !ep.watched) }, onPlayOnTv = PlayOnTvAction(ep, show), onDownload = { Downloads.of(show, ep)?.let { startDownload(listOf(it)) } })
    }
}
