/*
 * Supplies the dashboard's connection status pill as a list item, plus a modifier that draws
 * selection handles in the theme's handle colour.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.Conn

/**
 * The connection status pill, padded into the dashboard list.
 */
@Composable
fun LazyItemScope.DashboardPill(conn: Conn, refreshing: Boolean) {
    // Horizontal and top padding inset the pill from the list edges; no bottom padding is added.
    OfflinePill(
        conn = conn,
        refreshing = refreshing,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
    )
}

/**
 * Draws a selection handle tinted with the current text selection
 * handle colour.
 */
fun Modifier.DashboardHandles(onDraw: () -> Boolean, refreshing: Boolean): Modifier = composed {
    // Reading the composition local inside composed ties the colour to the current theme. remember
    // rebuilds the draw callback only when the colour, onDraw or refreshing changes, so
    // drawWithCache keeps the same callback across recompositions.
    val handle = LocalTextSelectionColors.current.handleColor
    remember(handle, onDraw, refreshing) { handleDrawCallback(handle, onDraw, refreshing) }.let { onDrawCallback ->
      drawWithCache(onDrawCallback)
    }
}
