/*
 * TransferBar: how much of a download has reached the phone, dimmed while it is not moving
 * (queued, paused or failed).
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** A bar filled to [fraction] (0 to 1), in the outline colour when [dim]. */
@Composable
fun TransferBar(fraction: Float, dim: Boolean) {
    val c = MaterialTheme.colorScheme
    LinearProgressIndicator(
        { fraction },
        Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(2.dp)),
        color = if (dim) c.outline else c.primary,
        trackColor = c.surfaceVariant,
    )
}
