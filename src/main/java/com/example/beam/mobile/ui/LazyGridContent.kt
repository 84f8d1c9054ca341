/*
 * Holds all the LazyVerticalGrid arguments in one object and lays out the grid when invoked, so
 * the grid's whole setup can be passed around as a plain composable.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class LazyGridContent(
    val cells: GridCells,
    val modifier: Modifier,
    val state: LazyGridState,
    val contentPadding: PaddingValues,
    val reverseLayout: Boolean,
    val vertical: Arrangement.Vertical,
    val horizontal: Arrangement.Horizontal,
    val behavior: FlingBehavior,
    val userScrollEnabled: Boolean,
    val content: LazyGridScope.() -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments go by position in LazyVerticalGrid's parameter order; reverseLayout and
        // userScrollEnabled are both Boolean, so swapping them would still compile but change the
        // grid's behaviour.
        LazyVerticalGrid(cells, modifier, state, contentPadding, reverseLayout, vertical, horizontal, behavior, userScrollEnabled, content)
    }
}
