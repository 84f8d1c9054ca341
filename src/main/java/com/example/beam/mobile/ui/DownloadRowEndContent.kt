/*
 * RowEnd: the end of a download's row, one button for what its state allows (pause a moving one,
 * resume a paused one, retry a failed one, cast a finished one) and, in manage mode, the menu of
 * RowEndMenu. ActiveRow: a download in progress, its poster, title, state and transfer bar, then
 * its RowEnd.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download

/** The state's button of [d], then, when [manage], its menu. */
@Composable
fun RowEnd(d: Download, manage: Boolean) {
    val labels = DownloadsScreenLabels
    val castOn = CastManager.enabled.collectAsState()
    when (d.state) {
        DlState.RUNNING, DlState.QUEUED -> IconButton(RowEndActions(2, d), content = labels.pauseIcon)
        DlState.PAUSED -> IconButton(RowEndActions(3, d), content = labels.resumeIcon)
        DlState.FAILED -> IconButton(RowEndActions(4, d), content = labels.retryIcon)
        DlState.DONE -> if (castOn.value) IconButton(RowEndActions(0, d), content = labels.castIcon)
    }
    // Without manage (the kids profile) nothing is removed or cancelled from here.
    if (!manage) return
    val menu = remember { mutableStateOf(false) }
    Box {
        IconButton({ menu.value = true }, content = labels.rowMoreIcon)
        DropdownMenu(menu.value, { menu.value = false }) { RowEndMenu(d, menu, 1)(this) }
    }
}

/** A download that is not finished: how far it is and what it is doing. */
@Composable
fun ActiveRow(d: Download, manage: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DownloadArt(d, Modifier.size(40.dp, 60.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(d.playerTitle, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            val state = when (d.state) {
                DlState.RUNNING -> "Downloading · ${d.percent}%"
                DlState.QUEUED -> "Queued"
                DlState.PAUSED -> "Paused · ${d.percent}%"
                DlState.FAILED -> d.note.ifEmpty { "Download failed" }
                DlState.DONE -> "Downloaded"
            }
            Text(state, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            TransferBar(d.percent / 100f, d.state != DlState.RUNNING)
        }
        RowEnd(d, manage)
    }
}
