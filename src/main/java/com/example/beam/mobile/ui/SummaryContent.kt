/*
 * Summary: the head of the downloads list, how many titles are ready to watch and the space their
 * files take beside what the phone has left.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** [ready] finished titles taking [bytes], and [free] bytes left on the phone. */
@Composable
fun Summary(ready: Int, bytes: Long, free: Long) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(plural("title", ready) + " ready to watch", style = MaterialTheme.typography.titleMedium)
        // size() gives "" for 0 bytes, and nothing used reads as such.
        Text(
            size(bytes).ifEmpty { "Nothing" } + " used · " + size(free).ifEmpty { "no space" } + " free on this phone",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
    }
}
