/*
 * The remote for whatever plays away from the phone (the Beam TV, or a cast): the bar above the
 * tabs, and the sheet it opens. Both show one RemoteUi and hand their buttons to its onAction.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The bar: icon, title, status line, play/pause (a spinner while the state is not known) and how
 * far it is. A tap opens the sheet through [onOpen]; [aboveSystemBar] (no tab bar under it) keeps
 * it clear of the system's navigation bar.
 */
@Composable
fun RemoteBar(ui: RemoteUi, aboveSystemBar: Boolean, onOpen: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Surface(color = scheme.surfaceContainerHigh) {
        // The whole bar, not just its text, is the click target for onOpen.
        Column(Modifier.clickable(onClick = onOpen).then(if (aboveSystemBar) Modifier.navigationBarsPadding() else Modifier)) {
            Row(
                Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(ui.icon, null, Modifier.size(22.dp), tint = scheme.primary)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        ui.title,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        ui.status,
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // A null playing means the state is not known yet, so a spinner replaces
                // the play/pause button. RemoteBarAction(ui, 0) is remembered per RemoteUi,
                // so the click lambda stays the same across recompositions.
                if (ui.playing != null) {
                    IconButton(onClick = remember(ui) { RemoteBarAction(ui, 0) }) { PlayPauseIcon(ui, 0)() }
                } else {
                    CircularProgressIndicator(Modifier.padding(13.dp).size(22.dp), strokeWidth = 2.dp)
                }
            }
            // durMs > 0 keeps the percentage division from dividing by zero. Example:
            // posMs 45_000 and durMs 180_000 give 4_500_000 / 180_000 = 25 percent.
            if (ui.playing != null && ui.durMs > 0)
                ProgressStrip(((ui.posMs * 100) / ui.durMs).toInt(), Modifier.fillMaxWidth())
        }
    }
}

/**
 * The sheet: title and status, a seek bar that seeks where the drag ends, previous / −10 s /
 * play-pause / +30 s / next (previous and next only where [RemoteUi.skip]), and Stop, which also
 * closes it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteSheet(ui: RemoteUi, onDismiss: () -> Unit) {
    val labels = MiniRemoteLabels
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(ui.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(ui.status, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            // While dragging, the bar follows the finger rather than the status polls.
            val dragging = remember { mutableStateOf<Float?>(null) }
            val fraction = if (ui.durMs > 0) (ui.posMs.toFloat() / ui.durMs).coerceIn(0f, 1f) else 0f
            Slider(
                value = dragging.value ?: fraction,
                onValueChange = { dragging.value = it },
                enabled = ui.durMs > 0,
                onValueChangeFinished = RemoteSeekEnd(fraction, ui.durMs, ui, dragging),
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (ui.skip) IconButton(onClick = RemoteBarAction(ui, 1), content = labels.previousEpisode)
                IconButton(onClick = RemoteBarAction(ui, 2), content = labels.back10Seconds)
                if (ui.playing != null) {
                    FilledIconButton(onClick = RemoteBarAction(ui, 3), modifier = Modifier.size(56.dp)) { PlayPauseIcon(ui, 1)() }
                } else {
                    CircularProgressIndicator(Modifier.padding(12.dp).size(32.dp))
                }
                IconButton(onClick = RemoteBarAction(ui, 4), content = labels.forward30Seconds)
                if (ui.skip) IconButton(onClick = RemoteBarAction(ui, 5), content = labels.nextEpisode)
            }
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = {
                ui.onAction("stop", null)
                onDismiss()
            }, content = labels.stop)
        }
    }
}
