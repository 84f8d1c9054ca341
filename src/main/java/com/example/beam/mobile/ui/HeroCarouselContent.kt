/*
 * Holds the hero carousel's inputs and, on invoke, passes all six unchanged to HeroCarousel, which
 * does all the rendering and event handling.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable

private class HeroCarouselContent(
    private val picks: List<HeroPick>,
    private val kids: Boolean,
    private val refreshing: Boolean,
    private val scrollOffset: () -> Float,
    private val onPlay: (HeroPick) -> Unit,
    private val onInfo: (HeroPick) -> Unit
) {
    @Composable
    fun invoke() {
        HeroCarousel(picks = picks, kids = kids, refreshing = refreshing, scrollOffset = scrollOffset, onPlay = onPlay, onInfo = onInfo)
    }
}
