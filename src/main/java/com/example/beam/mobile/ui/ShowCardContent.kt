/*
 * Holds a show card's show, modifier, subtitle text and click handler, so ShowCard can be passed
 * around and drawn later as a no-argument composable.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.beam.mobile.data.Show

private class ShowCardContent(
    private val s: Show,
    private val modifier: Modifier,
    private val subtitle: String,
    private val onClick: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ShowCard(s, modifier, subtitle, onClick)
    }
}
