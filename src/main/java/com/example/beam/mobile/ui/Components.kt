/*
 * Small building blocks the screens share: a round icon badge, an action tile (an icon over its
 * label, with an optional progress ring round the icon), the message shown in place of an empty
 * library, a collage of posters and the wide-layout test.
 */
package com.example.beam.mobile.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn

/** The icon in [tint] on a faint disc of the same colour. */
@Composable
fun Badge(icon: ImageVector, tint: Color) {
    Box(
        Modifier.size(28.dp).background(tint.copy(alpha = 0.18f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
    }
}

/** A tappable icon over its label; a non-null [ring] (0 to 1) draws that much progress round it. */
@Composable
fun ActionTile(
    icon: ImageVector,
    label: String,
    modifier: Modifier,
    tint: Color,
    ring: Float?,
    onClick: () -> Unit,
) {
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            if (ring != null) {
                CircularProgressIndicator(
                    progress = { ring },
                    modifier = Modifier.fillMaxSize(),
                    color = tint,
                    strokeWidth = 3.dp,
                )
            }
            Icon(icon, contentDescription = null, tint = tint)
        }
        Text(label, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/**
 * Shown in place of a library with nothing in it: why it is empty (no TV set up, the TV out of
 * reach, its Web Dashboard off, or nothing of this kind on it) and the ways on from there. Kids
 * have no settings, so they get no settings buttons.
 */
@Composable
fun ConnectionMessage(conn: Conn, refreshing: Boolean, onSettings: () -> Unit, onDownloads: () -> Unit, kids: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (refreshing || conn == Conn.Connecting) {
            CircularProgressIndicator()
            Text("Connecting to the TV\u2026")
            return@Column
        }
        val (title, text) = when (conn) {
            Conn.NoHost -> "No TV set up" to "Connect to your Beam TV to browse its library."
            Conn.WebOff -> "The TV's Web Dashboard is off" to "Turn it on in the Beam TV's settings."
            is Conn.Offline -> "Can't reach the TV" to conn.message
            else -> "Nothing here yet" to "The TV's library has none of these."
        }
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        when (conn) {
            Conn.NoHost -> {
                if (!kids) Button(onSettings, content = ConnectionMessageLabels.setUpConnection)
                OutlinedButton(onDownloads, content = ConnectionMessageLabels.goToDownloads)
            }
            is Conn.Offline -> {
                Button({ BeamStore.refresh() }, content = ConnectionMessageLabels.tryAgainOffline)
                OutlinedButton(onDownloads, content = ConnectionMessageLabels.goToDownloadsWithIcon)
                if (!kids) TextButton(onSettings, content = ConnectionMessageLabels.connectionSettings)
            }
            Conn.WebOff -> Button({ BeamStore.refresh() }, content = ConnectionMessageLabels.tryAgainWebOff)
            else -> Button({ BeamStore.refresh() }, content = ConnectionMessageLabels.tryAgainEmpty)
        }
    }
}

/** The posters side by side, each cropped to its share of the width. */
@Composable
fun CollageBackdrop(posters: List<String>) {
    val ctx = LocalContext.current
    Row(Modifier.fillMaxSize()) {
        for (poster in posters) {
            // The same request and cache key as BeamStore's prefetch, so a poster it fetched
            // shows without the TV.
            AsyncImage(
                model = ImageRequest.Builder(ctx).data(BeamStore.base + "/a?u=" + Uri.encode(poster)).diskCacheKey(poster).build(),
                contentDescription = null,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** True on a tablet-sized width (600 dp or more). */
@Composable
fun isWide(): Boolean = LocalConfiguration.current.screenWidthDp >= 600
