/*
 * Supplies a stop button's content and four transport icons, each created once and reused on every
 * composition.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object MiniRemoteLabels {
  /**
   * A decorative stop icon, a 6 dp gap, then the label that accessibility services read.
   */
  @JvmField
  val stop: @Composable RowScope.() -> Unit = {
    Icon(BeamIcons.Stop, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Stop")
  }

  /**
   * These descriptions are the only accessible labels. The skip icons name episodes, and the seek
   * icons state 10 seconds back and 30 forward, so the text must match whatever the caller
   * actually does on press.
   */
  @JvmField
  val previousEpisode: @Composable () -> Unit = {
    Icon(BeamIcons.SkipPrevious, contentDescription = "Previous episode")
  }

  @JvmField
  val back10Seconds: @Composable () -> Unit = {
    Icon(BeamIcons.FastRewind, contentDescription = "Back 10 seconds")
  }

  @JvmField
  val forward30Seconds: @Composable () -> Unit = {
    Icon(BeamIcons.FastForward, contentDescription = "Forward 30 seconds")
  }

  @JvmField
  val nextEpisode: @Composable () -> Unit = {
    Icon(BeamIcons.SkipNext, contentDescription = "Next episode")
  }
}
