/*
 * Holds the home screen's kids flag and navigation callbacks and, on invoke, forwards all six
 * unchanged to HomeScreen, which does all the rendering.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable

private class HomeScreenContent(
    private val kids: Boolean,
    private val onMovie: (Any?) -> Unit,
    private val onShow: (Any?) -> Unit,
    private val onMovies: () -> Unit,
    private val onSettings: () -> Unit,
    private val onDownloads: () -> Unit
) {
    @Composable
    fun invoke() {
        HomeScreen(kids = kids, onMovie = onMovie, onShow = onShow, onMovies = onMovies, onSettings = onSettings, onDownloads = onDownloads)
    }
}
