/*
 * DownloadTile: a downloaded title's poster that plays it on a tap, marked watched or with how far
 * it is played. MovieRow: a finished movie of the downloads list, that tile, its title, year and
 * size, and its row end (cast, and in manage mode its menu).
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.Download

/** The poster of [dl]; a tap calls [onStart]. */
@Composable
fun DownloadTile(dl: Download, onStart: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onStart)) {
        DownloadArt(dl, Modifier.fillMaxSize())
        val pct = dl.playPercent
        if (dl.watched) WatchedBadge(Modifier.align(Alignment.TopEnd).padding(4.dp))
        else if (pct in 1..99) ProgressStrip(pct, Modifier.fillMaxWidth().align(Alignment.BottomCenter))
    }
}

/** One finished movie; a tap on the row plays it through [onPlay]. */
@Composable
fun MovieRow(d: Download, manage: Boolean, onPlay: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DownloadTile(d, onPlay, Modifier.size(48.dp, 72.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(d.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            Text(
                listOf(d.year, size(d.size)).filter { it.isNotEmpty() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        }
        RowEnd(d, manage)
    }
}
