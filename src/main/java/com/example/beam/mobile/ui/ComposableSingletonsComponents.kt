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
  val lambda_1: @Composable RowScope.() -> Unit = {
    Text("Set up connection")
  }

  @JvmField
  val lambda_2: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }

  @JvmField
  val lambda_3: @Composable RowScope.() -> Unit = {
    Text("Go to Downloads")
  }

  /**
   * The icon has no content description, so accessibility services skip it and the label beside it
   * carries the meaning. The 6 dp spacer keeps the two apart.
   */
  @JvmField
  val lambda_4: @Composable RowScope.() -> Unit = {
    Icon(BeamIcons.Download, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Go to Downloads")
  }

  @JvmField
  val lambda_5: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }

  @JvmField
  val lambda_6: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }

  @JvmField
  val lambda_7: @Composable RowScope.() -> Unit = {
    Text("Connection settings")
  }
}
