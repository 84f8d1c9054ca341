/*
 * Draws the inside of a play button laid out in a row: a play icon with no content description, a
 * 6 dp gap, then a single line reading Resume or Play.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class MovieActionsButtonContent(
    private val resumable: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, flags: Int) {
        // Drawing is skipped only when bit 4 of flags is set, bit 0 is clear and the composer
        // reports skipping. So 0x10 can skip, while 0x11 or 0x00 always draws.
        if (flags and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
        )
        Spacer(Modifier.width(6.dp))
        Text(if (resumable) "Resume" else "Play", maxLines = 1)
    }
}
