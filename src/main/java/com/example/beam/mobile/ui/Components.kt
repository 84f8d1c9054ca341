/*
 * Small building blocks the screens share: a round icon badge and an action tile (an icon over its
 * label, with an optional progress ring round the icon).
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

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
