/*
 * Offers two variants of the continue-watching row that differ only in what the mark action does.
 * One resumes the item, the other restarts it from the beginning. Both launch the playback call in
 * the supplied coroutine scope, so the composable itself never suspends. Everything else is passed
 * straight to ContinueRow.
 * ContinueRow draws a ContinueCard per item, through ContinueRowCard.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.ContinueItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Continue-watching row whose mark action resumes playback in [scope]. */
@Composable
fun LazyItemScope.DashboardContinueRow(
  continueTitle: String,
  cont: List<ContinueItem>,
  landscapeWidth: Dp,
  onMovie: (String) -> Unit,
  onShow: (String) -> Unit,
  scope: CoroutineScope,
  context: Context,
) {
  // Remembering against only scope and context gives ContinueRow a stable callback while the item
  // list changes. Each tap launches its own coroutine.
  val onResume: (ContinueItem) -> Unit = remember(scope, context) {
    { item ->
      scope.launch { PlayActions.resume(context, item) }
    }
  }
  ContinueRow(
    title = continueTitle,
    items = cont,
    landscapeWidth = landscapeWidth,
    onMovie = onMovie,
    onShow = onShow,
    onMark = onResume,
  )
}

/** Continue-watching row whose mark action restarts playback in [scope]. */
@Composable
fun LazyItemScope.DashboardContinueRowFromStart(
  continueTitle: String,
  cont: List<ContinueItem>,
  landscapeWidth: Dp,
  onMovie: (String) -> Unit,
  onShow: (String) -> Unit,
  scope: CoroutineScope,
  context: Context,
) {
  // Uses the same keying as onResume. Each tap runs startFromBeginning in a separate coroutine,
  // and cancelling scope cancels any that are still running.
  val onRestart: (ContinueItem) -> Unit = remember(scope, context) {
    { item ->
      scope.launch { startFromBeginning(context, item) }
    }
  }
  ContinueRow(
    title = continueTitle,
    items = cont,
    landscapeWidth = landscapeWidth,
    onMovie = onMovie,
    onShow = onShow,
    onMark = onRestart,
  )
}

/** The continue row: [title] over a landscape card per item. A card's play resumes it through [onMark]. */
@Composable
fun ContinueRow(
  title: String,
  items: List<ContinueItem>,
  landscapeWidth: Dp,
  onMovie: (String) -> Unit,
  onShow: (String) -> Unit,
  onMark: (ContinueItem) -> Unit,
) {
  val card = remember(onMovie, onShow, onMark) { ContinueRowCard(onMovie, onShow, onMark) }
  @Suppress("UNCHECKED_CAST")
  PosterRow(title, items, BeamAppFunctions.continueItemKey as (ContinueItem) -> Any, landscapeWidth) { item, width ->
    card(item, Modifier.width(width))
  }
}

/**
 * One item to continue: its still (or backdrop, or poster) with a play button and its progress,
 * which [onPlay] plays, over its title and episode, which [onOpen] opens.
 */
@Composable
fun ContinueCard(item: ContinueItem, modifier: Modifier, onOpen: () -> Unit, onPlay: () -> Unit) {
  val h = item.history
  val art = h.still.orEmpty().ifEmpty { item.movie?.backdrop.orEmpty() }.ifEmpty { item.show?.backdrop.orEmpty() }.ifEmpty { h.poster }
  Column(modifier) {
    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).clickable(onClick = onPlay)) {
      Art(art, null, Modifier.matchParentSize())
      Icon(
        Icons.Filled.PlayArrow, "Play",
        Modifier.align(Alignment.Center).size(44.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape).padding(8.dp),
        tint = Color.White,
      )
      ProgressStrip(h.prog, Modifier.align(Alignment.BottomStart).fillMaxWidth())
    }
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(top = 6.dp)) {
      Text(h.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
      if (h.sub.isNotEmpty()) {
        Text(h.sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
    }
  }
}

/** Plays a continue item from its start: a movie restarted, an episode alone from 0. */
fun startFromBeginning(context: Context, item: ContinueItem) {
  item.movie?.let { PlayActions.movie(context, it, restart = true); return }
  val h = item.history
  PlayActions.play(context, BeamStore.base, listOf(h.key), listOf(listOf(h.title, h.sub).filter { it.isNotEmpty() }.joinToString(" · ")), 0, 0)
}
