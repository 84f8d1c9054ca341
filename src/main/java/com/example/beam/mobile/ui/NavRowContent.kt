/*
 * Captures a NavRow's icon, tint, title, value and click handler so the row can be passed around
 * and later rendered as a plain composable lambda.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private class NavRowContent(
    private val icon: ImageVector,
    private val tint: Color,
    private val title: String,
    private val value: String,
    private val onClick: () -> Unit
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        NavRow(icon, tint, title, value, onClick)
    }
}
