/*
 * Thin composables that pass tiles, the caption flag and the open callback unchanged to GenreGrid
 * and ShowGroup.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable

@Composable
fun GenreGridContent(tiles: List<GenreTile>, caption: Boolean, onOpen: (String) -> Unit) {
    GenreGrid(tiles, caption, onOpen)
}

@Composable
fun ShowGroupContent(tiles: List<GridItem>, caption: Boolean, onOpen: (String) -> Unit) {
    ShowGroup(tiles, caption, onOpen)
}
