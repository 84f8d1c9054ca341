/*
 * Two composable function objects capture a title, a kids flag and play and open callbacks. When
 * invoked, one draws MovieOfTheDay for a Movie and the other draws ShowSpotlight for a Show.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import com.example.beam.mobile.data.Movie
import com.example.beam.mobile.data.Show

private class MovieOfTheDayContent(
    private val m: Movie,
    private val kids: Boolean,
    private val onPlay: () -> Unit,
    private val onOpen: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MovieOfTheDay(m, kids, onPlay, onOpen)
    }
}

private class ShowSpotlightContent(
    private val s: Show,
    private val kids: Boolean,
    private val onPlay: () -> Unit,
    private val onOpen: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ShowSpotlight(s, kids, onPlay, onOpen)
    }
}
