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

object DetailScreenLabels {
  /**
   * The white tint replaces the default content color, so the icon stays white whatever surface it
   * sits on.
   */
  @JvmField
  val moreIconWhite: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = Color.White)
  }

  @JvmField
  val markAllWatched: @Composable () -> Unit = {
    Text("Mark all watched")
  }

  @JvmField
  val markAllUnwatched: @Composable () -> Unit = {
    Text("Mark all unwatched")
  }

  @JvmField
  val onTv: @Composable RowScope.() -> Unit = {
    Icon(BeamIcons.Tv, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("On TV")
  }

  /**
   * Same content as onTv, except the label is held to one line, so a narrow button cuts the
   * text instead of wrapping it.
   */
  @JvmField
  val onTvOneLine: @Composable RowScope.() -> Unit = {
    Icon(BeamIcons.Tv, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("On TV", maxLines = 1)
  }

  /**
   * Composes nothing, so any slot given this value stays empty.
   */
  @JvmField
  val empty: @Composable RowScope.() -> Unit = {
  }

  /**
   * Unlike the icons inside the row slots, this one has a content description, so accessibility
   * services announce it as Back.
   */
  @JvmField
  val backIconWhite: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
  }

  @JvmField
  val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More")
  }

  @JvmField
  val playOnTv: @Composable () -> Unit = {
    Text("Play on TV")
  }

  @JvmField
  val download: @Composable () -> Unit = {
    Text("Download")
  }

  @JvmField
  val castToTv: @Composable () -> Unit = {
    Text("Cast to a TV")
  }

  @JvmField
  val removeDownload: @Composable () -> Unit = {
    Text("Remove download")
  }

  @JvmField
  val cancelDownload: @Composable () -> Unit = {
    Text("Cancel download")
  }

  @JvmField
  val back: @Composable RowScope.() -> Unit = {
    Text("Back")
  }
}
