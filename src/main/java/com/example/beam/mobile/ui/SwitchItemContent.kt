/*
 * Captures an icon, tint, title, value, checked state and change handler, forwarding them
 * unchanged to SwitchItem whenever this composable lambda is invoked.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private class SwitchItemContent(
    private val icon: ImageVector,
    private val tint: Color,
    private val title: String,
    private val value: String,
    private val checked: Boolean,
    private val onChange: (Boolean) -> Unit
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        SwitchItem(icon, tint, title, value, checked, onChange)
    }
}
