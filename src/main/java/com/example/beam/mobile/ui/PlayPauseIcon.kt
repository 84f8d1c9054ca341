/*
 * Composable play/pause glyph that reads RemoteUi.playing on each composition; kind 0 uses the
 * default icon size and any other kind uses 32 dp.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PlayPauseIcon(
    private val ui: RemoteUi,
    private val kind: Int,
) {
    @Composable
    operator fun invoke() {
        // The !! makes a non-null playing a precondition; RemoteBar and RemoteSheet build it only
        // after checking that playing is not null.
        val icon = if (ui.playing!!) BeamIcons.Pause else Icons.Rounded.PlayArrow
        when (kind) {
            0 -> Icon(icon, "Play or pause")
            else -> Icon(icon, "Play or pause", Modifier.size(32.dp))
        }
    }
}
