/*
 * One episode of the show page: its watched mark or number, its title, air date, size and the
 * state of its download, and the progress of a started one; a tap plays it, and the menu holds
 * EpisodeMenuContent's items.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Episode

/**
 * The menu shows only when [showMenu] is set (not for kids profiles); its watched toggle and Play
 * on TV only with [tvActions] (not while offline).
 */
@Composable
internal fun EpisodeRow(
    ep: Episode,
    download: Download?,
    showMenu: Boolean,
    tvActions: Boolean,
    onPlay: () -> Unit,
    onToggleWatched: () -> Unit,
    onPlayOnTv: () -> Unit,
    onDownload: () -> Unit,
) {
    // The row's whole surface plays the episode on tap; the menu's icon button sits inside it and
    // takes its own taps, so opening the menu does not also play.
    val c = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40 dp tile shows a check on the primary container once the episode is watched, and the
        // episode number otherwise.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(if (ep.watched) c.primaryContainer else c.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (ep.watched) Icon(Icons.Filled.Check, "Watched", tint = c.onPrimaryContainer)
            else Text(ep.number.toString(), fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(ep.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // With no download the state part is empty and is dropped from the meta line; any
            // state not named here falls to the percent text.
            val state = when (download?.state) {
                null -> ""
                DlState.DONE -> "Downloaded"
                DlState.FAILED -> "Download failed"
                DlState.PAUSED -> "Paused"
                DlState.QUEUED -> "Queued"
                else -> "Downloading ${download.percent}%"
            }
            // Empty parts are filtered out before joining, so with no air date and a queued
            // download the line reads the size text, a dot and "Queued"; if all three are empty,
            // no line is drawn.
            val meta = listOf(ep.air, size(ep.size), state).filter { it.isNotEmpty() }.joinToString(" · ")
            if (meta.isNotEmpty()) Text(meta, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The strip shows only for an unwatched, part-played episode: a progress of 0 or 100
            // hides it, as does the watched mark.
            if (!ep.watched && ep.prog in 1..99) {
                ProgressStrip(ep.prog, Modifier.padding(top = 6.dp).fillMaxWidth(0.6f).clip(RoundedCornerShape(2.dp)))
            }
        }
        if (showMenu) {
            // The open flag is remembered inside the showMenu branch, so it is dropped if the menu
            // is hidden and starts closed when it returns.
            val menu = remember { mutableStateOf(false) }
            val castOn = CastManager.enabled.collectAsState()
            // The Box holds both the button and the dropdown, so the menu opens anchored at the
            // button.
            Box {
                IconButton(onClick = { menu.value = true }, content = DetailScreenLabels.moreIcon)
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    // The menu content receives the same open flag that dismissal clears, and the
                    // cast State rather than its value.
                    EpisodeMenuContent(tvActions, onToggleWatched, onPlayOnTv, download, onDownload, ep, menu, castOn)(this)
                }
            }
        }
    }
}
