/*
 * Captures a row's title, value, modifier and dim factor, forwarding them unchanged to RowText
 * whenever this composable lambda is invoked.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class RowTextContent(
    private val title: String,
    private val value: String,
    private val modifier: Modifier,
    private val dim: Float
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        RowText(title, value, modifier, dim)
    }
}
