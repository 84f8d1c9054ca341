/*
 * Provides fixed settings screen content: three empty slots, three button labels and two text
 * blocks placed in a column. Each value is built once with the object and reused.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object SettingsScreenLabels {
  /**
   * These three compose nothing, so any slot given one of them stays blank.
   */
  @JvmField
  val empty1: @Composable () -> Unit = {
  }

  @JvmField
  val empty2: @Composable () -> Unit = {
  }

  @JvmField
  val empty3: @Composable () -> Unit = {
  }

  @JvmField
  val connect: @Composable RowScope.() -> Unit = {
    Text("Connect")
  }

  @JvmField
  val unhide: @Composable RowScope.() -> Unit = {
    Text("Unhide")
  }

  @JvmField
  val copyCastLog: @Composable RowScope.() -> Unit = {
    Text("Copy cast log")
  }

  /**
   * Builds its own 16 dp padded Column inside the caller's column scope, stacking a heading, a 4
   * dp gap and a description.
   */
  @JvmField
  val thisApp: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(16.dp)) {
      // The heading is titleMedium at semibold weight. The description below uses onSurfaceVariant
      // so it reads as secondary.
      Text(
        "Beam Mobile 1.3",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium
      )
      Spacer(Modifier.height(4.dp))
      Text(
        "Browses and plays the library of the Beam app on your TV over your home network, and downloads titles to watch without it.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
      )
    }
  }

  /**
   * A notice in bodySmall with 16 dp padding and muted color. Its wording must stay in step with
   * the decoder build it describes.
   */
  @JvmField
  val licences: @Composable ColumnScope.() -> Unit = {
    Text(
      "Audio decoding by FFmpeg 6.0 (LGPL 2.1 or later), unmodified, built with only the AAC, MP3, AC-3, E-AC-3, DTS, TrueHD/MLP, FLAC, Opus, Vorbis, ALAC, G.711 and AMR decoders and no GPL or non-free parts; source at ffmpeg.org.",
      modifier = Modifier.padding(16.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall
    )
  }
}
