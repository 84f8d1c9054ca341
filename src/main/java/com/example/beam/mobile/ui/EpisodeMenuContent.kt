/*
 * Builds the dropdown items of an episode's overflow menu from its watched flag, TV availability
 * and download state. Every item closes the menu through the shared menu flag before running its
 * action. The download branch shows exactly one group of items: start a download,
 * finished-download actions, or in-progress controls.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.data.Episode

internal class EpisodeMenuContent(
    val tvActions: Boolean,
    val onToggleWatched: () -> Unit,
    val onPlayOnTv: () -> Unit,
    val download: Download?,
    val onDownload: () -> Unit,
    val ep: Episode,
    val menu: MutableState<Boolean>,
    val castOn: State<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The watched toggle and Play on TV items appear only when tvActions is true.
        if (tvActions) {
            DropdownMenuItem(
                text = { Text(if (ep.watched) "Mark as unwatched" else "Mark as watched") },
                onClick = remember(onToggleWatched) { { menu.value = false; onToggleWatched() } },
            )
            DropdownMenuItem(
                text = { Text("Play on TV") },
                onClick = remember(onPlayOnTv) { { menu.value = false; onPlayOnTv() } },
            )
        }
        when {
            download == null -> DropdownMenuItem(
                text = { Text("Download") },
                onClick = remember(onDownload) { { menu.value = false; onDownload() } },
            )
            download.state == DlState.DONE -> {
                // Reading castOn here recomposes the menu when casting starts or stops, which adds
                // or drops this item.
                if (castOn.value) {
                    DropdownMenuItem(
                        text = { Text("Play download on TV") },
                        onClick = remember(download) { { menu.value = false; CastManager.pick(download) } },
                    )
                }
                DropdownMenuItem(
                    text = { Text("Delete download") },
                    onClick = remember(download) { { menu.value = false; Downloads.delete(download.key) } },
                )
            }
            else -> {
                // RUNNING or QUEUED counts as moving and gets Pause; any other unfinished state,
                // such as FAILED, gets Resume or Retry.
                val moving = download.state == DlState.RUNNING || download.state == DlState.QUEUED
                DropdownMenuItem(
                    text = { DownloadActionLabel(moving, download)() },
                    onClick = remember(moving, download) { EpisodeMenuAction(moving, download, menu) },
                )
                DropdownMenuItem(
                    text = { Text("Cancel download") },
                    onClick = remember(download) { { menu.value = false; Downloads.cancel(download.key) } },
                )
            }
        }
    }
}
