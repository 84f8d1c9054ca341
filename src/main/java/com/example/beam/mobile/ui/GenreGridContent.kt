/*
 * A thin composable that passes tiles, the caption flag and the open callback unchanged to GenreGrid
 * (the home page's genres row).
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable

@Composable
fun GenreGridContent(tiles: List<GenreTile>, caption: Boolean, onOpen: (Int) -> Unit) {
    GenreGrid(tiles, caption, onOpen)
}
