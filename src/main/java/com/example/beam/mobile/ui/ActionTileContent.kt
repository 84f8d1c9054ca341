/*
 * Wraps ActionTile in a composable function object, so a caller can hold the tile's arguments in
 * one value and draw the tile later by invoking it.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private class ActionTileContent(
    val icon: ImageVector,
    val label: String,
    val modifier: Modifier,
    val tint: Color,
    val ring: Float?,
    val onClick: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() { ActionTile(icon, label, modifier, tint, ring, onClick) }
}
