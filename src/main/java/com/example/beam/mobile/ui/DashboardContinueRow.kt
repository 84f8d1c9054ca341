/*
 * Offers two variants of the continue-watching row that differ only in what the mark action does.
 * One resumes the item, the other restarts it from the beginning. Both launch the playback call in
 * the supplied coroutine scope, so the composable itself never suspends. Everything else is passed
 * straight to ContinueRow.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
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
