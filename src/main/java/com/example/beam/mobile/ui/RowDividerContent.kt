/*
 * Captures a start inset so RowDivider can be passed around and rendered as a composable lambda.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

private class RowDividerContent(
    private val start: Dp
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        RowDivider(start)
    }
}
