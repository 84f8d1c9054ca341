/*
 * Draws a play icon, a 6 dp gap and the label for the main episode button. The label depends on
 * the next-episode index and on whether playback can resume.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.beam.mobile.data.Episode

@Composable
internal fun RowScope.EpisodeButton(
    nextIndex: Int,
    resumable: Boolean,
    ep: Episode,
) {
    Icon(Icons.Filled.PlayArrow, null)
    Spacer(Modifier.width(6.dp))
    Text(
        when {
            // A negative index means there is no next episode left to play.
            nextIndex < 0 -> "Watch again"
            // Resume wins over Play only when an episode remains; e.g. resumable with nextIndex 2
            // and season 1 episode 4 shows "Resume S1 E4".
            resumable -> "Resume S${ep.season} E${ep.number}"
            else -> "Play S${ep.season} E${ep.number}"
        },
    )
}
