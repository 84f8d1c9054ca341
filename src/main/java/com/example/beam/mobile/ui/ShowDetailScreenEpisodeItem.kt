/*
 * Draws the episode row at index i of items and wires each of its actions to the show, the full
 * eps list and that episode.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show

class ShowDetailScreenEpisodeItem(
    private val items: ArrayList<Episode>,
    private val downloads: Map<String, Download>,
    private val kids: Boolean,
    private val ctx: Context,
    private val show: Show,
    private val eps: List<Episode>,
    private val startDownload: (Episode) -> Unit,
    private val offlineDelegate: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
    val ep = items[i]
    // The download is looked up by ep.key and is null when there is none. Downloading is barred
    // for kids profiles, and marking is barred while offline. The toggle writes 0 to a watched
    // episode and 98 to any other, and 98 lies outside the 1..97 range that the play row treats as
    // resumable.
    EpisodeRow(ep = ep, download = downloads[ep.key],
    canDownload = !kids, canMark = !offlineDelegate.value, onPlay = ShowDetailScreenEpisodeAction(ctx, show, eps, ep, 3), onToggle = { Api.setProgress(ep, if (ep.watched) 0 else 98) }, onSkip = ShowDetailScreenSkipClick(ep, show, 0), onDownload = ShowDetailScreenDownloadClick(show, ep, startDownload, 8))
    }
}
