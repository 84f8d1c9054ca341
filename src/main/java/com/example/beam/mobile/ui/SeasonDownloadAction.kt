/*
 * Closes showMenu, then hands every download of one season to startDownload in a single call.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.MutableState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show

class SeasonDownloadAction(
    val season: Int,
    val showMenu: MutableState<Boolean>,
    val show: Show,
    val eps: List<Episode>?,
    val startDownload: (List<Download>) -> Unit
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        // A null eps counts as empty, and episodes for which Downloads.of returns null are
        // dropped, so startDownload can receive an empty list.
        startDownload(
            (eps ?: emptyList())
                .filter { it.season == season }
                .mapNotNull { Downloads.of(show, it) }
        )
    }
}
