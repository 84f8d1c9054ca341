/*
 * Holds one row-scoped Try again label, built once and reused by whichever caller takes it.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object OfflinePillLabels {
  @JvmField
  val tryAgain: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }
}
