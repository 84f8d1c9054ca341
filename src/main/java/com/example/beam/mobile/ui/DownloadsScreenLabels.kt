/*
 * Gives fixed content for the downloads screens: a title, browse and retry buttons, how-to steps,
 * per-item action icons and menu entries. Row-scoped values are laid out in a row by their caller,
 * and the others take whatever layout their slot gives. Each value is created once with the object
 * and reused on every composition.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object DownloadsScreenLabels {
  @JvmField
  val title: @Composable () -> Unit = {
    Text("Downloads")
  }

  /**
   * A decorative icon with no description comes first, then an 8 dp gap, wider than the 6 dp used
   * in the other files, then the label.
   */
  @JvmField
  val browseMovies: @Composable RowScope.() -> Unit = {
    Icon(BeamIcons.Movie, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Browse movies")
  }

  @JvmField
  val browseShows: @Composable RowScope.() -> Unit = {
    Icon(BeamIcons.Tv, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Browse TV shows")
  }

  @JvmField
  val connectionSettings: @Composable RowScope.() -> Unit = {
    Text("Connection settings")
  }

  @JvmField
  val tryAgain: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }

  // Numbered how-to steps shown when there are no downloads yet
  @JvmField
  val steps: @Composable () -> Unit = {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // Each Step call takes its position number and its text separately. The column pads by 16 dp
      // and puts 12 dp between steps. Because the numbers are written by hand, inserting or
      // reordering a step means renumbering the rest.
      Step(1, "Open a movie or an episode")
      Step(2, "Tap Download")
      Step(3, "Watch it here, with or without the TV")
    }
  }

  /**
   * The pause, resume, retry and cancel icons carry descriptions because no text is composed with
   * them. The description is therefore the only thing accessibility services can announce.
   */
  @JvmField
  val pauseIcon: @Composable () -> Unit = {
    Icon(BeamIcons.Pause, contentDescription = "Pause download")
  }

  @JvmField
  val resumeIcon: @Composable () -> Unit = {
    Icon(BeamIcons.Download, contentDescription = "Resume download")
  }

  @JvmField
  val retryIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = "Retry download")
  }

  @JvmField
  val cancelIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Cancel download")
  }

  /**
   * showMoreIcon and rowMoreIcon are identical but separate instances, as are removeDownload and
   * rowRemoveDownload. Editing one leaves its twin unchanged.
   */
  @JvmField
  val showMoreIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More")
  }

  @JvmField
  val removeAllEpisodes: @Composable () -> Unit = {
    Text("Remove all episodes")
  }

  @JvmField
  val castIcon: @Composable () -> Unit = {
    Icon(BeamIcons.Cast, contentDescription = "Cast to a TV")
  }

  @JvmField
  val rowMoreIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More")
  }

  @JvmField
  val removeDownload: @Composable () -> Unit = {
    Text("Remove download")
  }

  @JvmField
  val rowRemoveDownload: @Composable () -> Unit = {
    Text("Remove download")
  }

  @JvmField
  val cancelDownload: @Composable () -> Unit = {
    Text("Cancel download")
  }
}
