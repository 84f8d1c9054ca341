/*
 * ProgressStrip: a thin bar filled to a percentage, the way the cards, the hero and the remote bar
 * show how far a title is played.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A 3dp bar over a faint track, filled to [progress] percent (held to 0..100). */
@Composable
fun ProgressStrip(progress: Int, modifier: Modifier = Modifier) {
    val c = MaterialTheme.colorScheme
    Box(modifier.height(3.dp).background(c.onSurface.copy(alpha = 0.25f))) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0, 100) / 100f).background(c.primary))
    }
}
