/*
 * Holds fixed composable slots, mostly button labels, each built once when the object is first
 * used and then handed out as the same lambda instance on every call. The RowScope receiver means
 * the caller lays the children out side by side.
 *
 * They are ConnectionMessage's button labels, and the object is named for them: the Compose
 * compiler gives the singletons of Components.kt itself the class name
 * ComposableSingletons$ComponentsKt.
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

object ConnectionMessageLabels {
  @JvmField
  val setUpConnection: @Composable RowScope.() -> Unit = {
    Text("Set up connection")
  }

  @JvmField
  val tryAgainOffline: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }

  @JvmField
  val goToDownloads: @Composable RowScope.() -> Unit = {
    Text("Go to Downloads")
  }

  /**
   * The icon has no content description, so accessibility services skip it and the label beside it
   * carries the meaning. The 6 dp spacer keeps the two apart.
   */
  @JvmField
  val goToDownloadsWithIcon: @Composable RowScope.() -> Unit = {
    Icon(BeamIcons.Download, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Go to Downloads")
  }

  @JvmField
  val tryAgainWebOff: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }

  @JvmField
  val tryAgainEmpty: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }

  @JvmField
  val connectionSettings: @Composable RowScope.() -> Unit = {
    Text("Connection settings")
  }
}
