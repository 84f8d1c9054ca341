/*
 * Holds two fixed slots for the library screen, a Downloaded only label and a search icon with no
 * description, both created once and reused.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable

object `ComposableSingletons$LibraryScreenKt` {
  @JvmField
  val lambda_1: @Composable () -> Unit = {
    Text("Downloaded only")
  }

  @JvmField
  val lambda_2: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = null)
  }
}
