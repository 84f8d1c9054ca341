/*
 * Renders one show from its list of downloads. The first download supplies the header art and
 * title, and the header size is the sum of all episode sizes. In manage mode, a header menu
 * removes every episode through Downloads.remove. Each episode row ends with RowEnd, which
 * receives the same manage flag.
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
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import java.util.Locale

/** A show's downloads: one header row (art, title, episode count and summed size), then one row
 *  per episode with its watched mark or number, title, season/episode, size and playback progress.
 *  Tapping an episode calls [onPlay]. */
@Composable
fun ShowGroup(eps: List<Download>, manage: Boolean, onPlay: (Download) -> Unit) {
    // eps must be non-empty, because first() throws NoSuchElementException on an empty list.
    val first = eps.first()
    val c = MaterialTheme.colorScheme
    // total feeds the header's size label, so a show whose sizes sum to 0 or less shows only its
    // episode count.
    val total = eps.sumOf { it.size }

    // Human-readable size; empty when unknown.
    fun sizeLabel(bytes: Long): String = when {
        // For example, 1,610,612,736 bytes reaches 2^30 and prints "1.5 GB"; Locale.US keeps the
        // decimal point a dot. 524,288,000 bytes is below 2^30 and integer-divides by 2^20 to "500
        // MB". Zero or a negative value gives an empty string, which callers filter out.
        bytes <= 0L -> ""
        bytes >= 1073741824L -> String.format(Locale.US, "%.1f GB", bytes / 1.073741824E9)
        else -> "${bytes / 1048576} MB"
    }

    Column(Modifier.padding(vertical = 12.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            DownloadArt(first, Modifier.size(40.dp, 60.dp))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    first.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                // Empty parts are dropped before joining. For example, 3 episodes with a total of
                // 0 give just "3 episodes", with no trailing separator.
                val meta = listOf(if (eps.size == 1) "1 episode" else "${eps.size} episodes", sizeLabel(total))
                    .filter { it.isNotEmpty() }.joinToString(" · ")
                Text(meta, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Overflow menu for the whole show, only in manage mode.
            if (manage) {
                // menu is held in remember, so it survives recomposition but resets once manage
                // turns false and the header leaves the composition.
                var menu by remember { mutableStateOf(false) }
                Box {
                    IconButton(onClick = { menu = true }) {
                        Icon(Icons.Filled.MoreVert, null)
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // The menu is closed first, then Downloads.remove is called once per
                        // episode key.
                        DropdownMenuItem(text = { Text("Remove all episodes") },
                            onClick = { menu = false; eps.forEach { Downloads.remove(it.key) } })
                    }
                }
            }
        }
        // Rows follow the order of eps; nothing here sorts them.
        for (ep in eps) {
            Row(
                Modifier.fillMaxWidth().clickable { onPlay(ep) }.padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))
                        .background(if (ep.watched) c.primaryContainer else c.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    if (ep.watched) Icon(Icons.Filled.Check, "Watched", tint = c.onPrimaryContainer)
                    else Text(ep.number.toString(), fontWeight = FontWeight.Bold)
                }
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(
                        ep.episodeTitle.ifEmpty { "Episode ${ep.number}" }, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    val meta = listOf("S${ep.season} E${ep.number}", sizeLabel(ep.size)).filter { it.isNotEmpty() }.joinToString(" · ")
                    Text(meta, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    val pct = ep.playPercent
                    // The strip appears only while playback is partly done: 0, 100 and any value
                    // outside 1..99 hide it.
                    if (pct in 1..99) {
                        ProgressStrip(pct, Modifier.padding(top = 6.dp).fillMaxWidth(0.6f).clip(RoundedCornerShape(2.dp)))
                    }
                }
                RowEnd(ep, manage)
            }
        }
    }
}
