/*
 * The small labels the screens share: Tag (one rounded label, accent-tinted or plain), Tags (a
 * wrapping row of them, empty texts left out), the offline pill, and the size and source texts
 * that tags carry.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn
import java.util.Locale

/** One rounded label; [accent] tints it with the primary colour. */
@Composable
fun Tag(label: String, modifier: Modifier = Modifier, accent: Boolean = false) {
    val c = MaterialTheme.colorScheme
    Text(
        label,
        modifier.clip(RoundedCornerShape(6.dp))
            .background(if (accent) c.primaryContainer else c.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (accent) c.onPrimaryContainer else c.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
    )
}

/** The non-empty [values] as tags, in order, wrapping onto more lines when they don't fit. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Tags(values: List<String>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (v in values) if (v.isNotEmpty()) Tag(v)
    }
}

/**
 * Says that the TV can't be reached and the downloads are showing, with Try again (a spinner while
 * a refresh runs).
 */
@Composable
fun OfflinePill(conn: Conn, refreshing: Boolean, modifier: Modifier = Modifier) {
    val c = MaterialTheme.colorScheme
    Row(
        modifier.clip(RoundedCornerShape(50)).background(c.secondaryContainer).padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.CloudOff, null, Modifier.size(18.dp), tint = c.onSecondaryContainer)
        Spacer(Modifier.width(8.dp))
        val why = when (conn) {
            Conn.WebOff -> "The TV's Web Dashboard is off"
            Conn.NoHost -> "No TV set up"
            else -> "Can't reach the TV"
        }
        Text(
            "$why · showing your downloads",
            Modifier.weight(1f, fill = false),
            color = c.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (refreshing) {
            CircularProgressIndicator(Modifier.padding(13.dp).size(18.dp), strokeWidth = 2.dp)
        } else {
            TextButton(onClick = { BeamStore.refresh() }, content = OfflinePillLabels.tryAgain)
        }
    }
}

/** A byte count as "1.5 GB" or "500 MB"; empty when unknown (0 or less). */
fun size(bytes: Long): String = when {
    bytes <= 0L -> ""
    bytes >= 1073741824L -> String.format(Locale.US, "%.1f GB", bytes / 1.073741824E9)
    else -> "${bytes / 1048576} MB"
}

/** Where the TV keeps a title: the local drive, Mega or the seedbox; other sources as given. */
fun source(src: String): String = when (src) {
    "local" -> "Local drive"
    "mega" -> "Mega"
    "box" -> "Seedbox"
    else -> src
}
