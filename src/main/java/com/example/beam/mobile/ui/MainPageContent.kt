/*
 * Draws one navigation row for the TV connection inside a column. Tapping it sends the connection
 * settings page through MainPageOpen kind 0, and the handler is remembered per onOpen, so it is
 * only rebuilt when the callback changes.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.example.beam.mobile.data.BeamStore

class MainPageContent(
    private val tint: Color,
    private val status: String,
    private val onOpen: (Any) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Shows the server address without scheme and default port, or a setup hint when unset.
        NavRow(BeamIcons.Tv, tint, status, if (BeamStore.base.length == 0) "Tap to set up" else BeamStore.base.removePrefix("http://").removeSuffix(":8091"), remember(onOpen) { MainPageOpen(0, onOpen)::invoke })
    }
}
