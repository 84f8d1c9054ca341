/*
 * Supplies fixed icons and labels for detail screens: menu entries, toolbar icons and row-scoped
 * button content. Each value is built once and passed by reference, so callers get the same
 * instance on every composition.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object `ComposableSingletons$DetailScreensKt` {
  /**
   * The white tint replaces the default content color, so the icon stays white whatever surface it
   * sits on.
   */
  @JvmField
  val lambda_1: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = Color.White)
  }

  @JvmField
  val lambda_2: @Composable () -> Unit = {
    Text("Mark all watched")
  }

  @JvmField
  val lambda_3: @Composable () -> Unit = {
    Text("Mark all unwatched")
  }

  @JvmField
  val lambda_4: @Composable RowScope.() -> Unit = {
    Icon(BeamIcons.Tv, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("On TV")
  }

  /**
   * Same content as lambda_4, except the label is held to one line, so a narrow button cuts the
   * text instead of wrapping it.
   */
  @JvmField
  val lambda_5: @Composable RowScope.() -> Unit = {
    Icon(BeamIcons.Tv, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("On TV", maxLines = 1)
  }

  /**
   * Composes nothing, so any slot given this value stays empty.
   */
  @JvmField
  val lambda_6: @Composable RowScope.() -> Unit = {
  }

  /**
   * Unlike the icons inside the row slots, this one has a content description, so accessibility
   * services announce it as Back.
   */
  @JvmField
  val lambda_7: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
  }

  @JvmField
  val lambda_8: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More")
  }

  @JvmField
  val lambda_9: @Composable () -> Unit = {
    Text("Play on TV")
  }

  @JvmField
  val lambda_10: @Composable () -> Unit = {
    Text("Download")
  }

  @JvmField
  val lambda_11: @Composable () -> Unit = {
    Text("Cast to a TV")
  }

  @JvmField
  val lambda_12: @Composable () -> Unit = {
    Text("Remove download")
  }

  @JvmField
  val lambda_13: @Composable () -> Unit = {
    Text("Cancel download")
  }

  @JvmField
  val lambda_14: @Composable RowScope.() -> Unit = {
    Text("Back")
  }
}
