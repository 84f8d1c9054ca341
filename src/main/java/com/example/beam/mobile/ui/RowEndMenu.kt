/*
 * Builds the DropdownMenuItems of a download's overflow menu. With kind 0 it shows one item whose
 * action removes the download. Otherwise a DONE download gets one remove item. Any other download
 * gets a toggle item, whose label and action depend on whether it is running or queued, then a
 * remove item. Each onClick is stored in the composition and reused until its inputs change.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download

// Items of a download row's overflow menu; which ones depend on kind and the download's state.
internal class RowEndMenu(
    private val download: Download,
    private val menuState: MutableState<Boolean>,
    private val kind: Int,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        when (kind) {
            0 -> {
                val text = DownloadsScreenLabels.removeDownload
                val onRemove = remember(download) { RowEndMenuActions(0, download, menuState) }
                DropdownMenuItem(text = text, onClick = onRemove)
            }
            else -> {
                // Only DONE downloads get the single-item menu; every other state takes the else
                // branch.
                if (download.state == DlState.DONE) {
                    val text = DownloadsScreenLabels.rowRemoveDownload
                    val onRemove = remember(download) { RowEndMenuActions(4, download, menuState) }
                    DropdownMenuItem(text = text, onClick = onRemove)
                } else {
                    val state = download.state
                    // running is true for RUNNING and QUEUED and false otherwise. For example, a
                    // QUEUED download gives true and a PAUSED or FAILED one gives false.
                    val running = state == DlState.RUNNING || state == DlState.QUEUED
                    val label = remember(running, download) { DownloadActionLabel(running, download) }
                    // The toggle's handler is built from running as well as the download, so a
                    // change in either one rebuilds it.
                    val onToggle = remember(running, download) { EpisodeMenuAction(running, download, menuState) }
                    DropdownMenuItem(text = { label() }, onClick = onToggle)
                    val cancelText = DownloadsScreenLabels.cancelDownload
                    val onRemove = remember(download) { RowEndMenuActions(5, download, menuState) }
                    DropdownMenuItem(text = cancelText, onClick = onRemove)
                }
            }
        }
    }
}
