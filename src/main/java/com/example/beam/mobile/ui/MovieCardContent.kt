/*
 * Holds one movie card's movie, modifier, rating flag and click handler, so the card can be passed
 * around and later drawn as a no-argument composable.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.beam.mobile.data.Movie

private class MovieCardContent(
    private val m: Movie,
    private val modifier: Modifier,
    private val rating: Boolean,
    private val onClick: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MovieCard(m, modifier, rating, onClick)
    }
}
