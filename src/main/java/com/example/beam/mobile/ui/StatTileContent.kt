/*
 * Captures a tile's modifier, click handler and content, then draws StatTile with them by named
 * arguments when invoked.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class StatTileContent(
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val content: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StatTile(modifier = modifier, onClick = onClick, content = content)
    }
}
