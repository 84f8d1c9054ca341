/*
 * Holds every argument of one EpisodeRow call so it can be run again later as a function of a
 * Composer and an Int. Each call draws the same episode, download, flags and callbacks with the
 * composer it is given.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Episode

private class EpisodeRowLambda(
    private val episode: Episode,
    private val download: Download?,
    private val showMenu: Boolean,
    private val tvActions: Boolean,
    private val onPlay: () -> Unit,
    private val onToggleWatched: () -> Unit,
    private val onPlayOnTv: () -> Unit,
    private val onDownload: () -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) =
        EpisodeRow(
            ep = episode,
            download = download,
            showMenu = showMenu,
            tvActions = tvActions,
            onPlay = onPlay,
            onToggleWatched = onToggleWatched,
            onPlayOnTv = onPlayOnTv,
            onDownload = onDownload,
            composer = composer,
            changed = updateChangedFlags(changed or 0x1),
        )
}
