/*
 * Provides fixed content for the home screen buttons and a refresh icon, each built once and
 * reused.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object HomeScreenLabels {
  /**
   * The shuffle icon is sized to 24 dp and sits 10 dp from a bold label in the theme's titleMedium
   * style. This makes this button read larger than the plain text labels that follow.
   */
  @JvmField
  val surpriseMe: @Composable RowScope.() -> Unit = {
    Icon(BeamIcons.Shuffle, contentDescription = null, modifier = Modifier.size(24.dp))
    Spacer(Modifier.width(10.dp))
    Text(
      "Surprise me!",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium
    )
  }

  @JvmField
  val details: @Composable RowScope.() -> Unit = {
    Text("Details")
  }

  @JvmField
  val openShow: @Composable RowScope.() -> Unit = {
    Text("Open show")
  }

  /**
   * Same label as details, but with a decorative info icon and a 6 dp gap in front of it.
   */
  @JvmField
  val detailsWithIcon: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Info, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Details")
  }

  /**
   * Announced as Refresh to accessibility services, and tinted white over the default content
   * color.
   */
  @JvmField
  val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = Color.White)
  }
}
