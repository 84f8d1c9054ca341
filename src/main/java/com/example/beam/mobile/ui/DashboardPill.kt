/*
 * Supplies the dashboard's connection status pill as a list item.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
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
