/*
 * Draws one lazy-list row of play controls from an episode list that may still be loading. With no
 * list yet it shows a small spinner, and with an empty list it shows a "No episodes" label.
 * Otherwise it shows a play button for the episode at nextIndex and, for non-kids profiles while
 * not offline, a skip button. Reading offlineState.value during composition makes the skip
 * button appear or disappear when that state changes.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show

class ShowDetailScreenActionsItem(
    private val eps: List<Episode>?,
    private val nextIndex: Int,
    private val ctx: Context,
    private val show: Show,
    private val kids: Boolean,
    private val offlineState: State<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(modifier = Modifier.padding(PaddingValues(16.dp, 8.dp)).heightIn(ButtonDefaults.MinHeight), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { val ep = eps
if (ep == null) CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
else if (ep.isEmpty()) Text("No episodes", color = MaterialTheme.colorScheme.onSurfaceVariant)
else { // a negative nextIndex falls back to the first episode
  // The click handler below repeats this index rule, so the label and the playback request always
  // name the same episode.
  val e = ep[if (nextIndex >= 0) nextIndex else 0]
  // Resume is offered only for an unwatched episode whose progress is 1 to 97, so progress 50
  // gives "Resume S1 E3" while 0 or 98 gives the Play label.
  val started = !e.watched && e.prog in 1..97
  // The player gets the full episode list from the chosen index on, through the play queue.
  Button(onClick = {
  PlayActions.episodes(ctx, show, ep, if (nextIndex >= 0) nextIndex else 0) }) {
    EpisodeButton(nextIndex, started, e)
  }
  if (!kids && !offlineState.value) FilledTonalButton(onClick = { BeamStore.setWatched(e.key, true) }) {
    Icon(imageVector = Icons.Default.SkipNext, contentDescription = null)
    Spacer(modifier = Modifier.width(4.dp))
    Text("Skip / mark watched")
  }
} }
    }
}
