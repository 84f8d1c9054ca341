/*
 * Exposes the first item's pixel scroll offset as a lambda that reads the list state on each call.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyListState

/** Scroll offset of the first item while it is the first visible one, else 0. */
internal class FirstItemScrollOffset(private val listState: LazyListState) : () -> Int {
    /**
     * Once item 0 leaves the top, this returns 0; e.g. index 1 at offset 40 gives 0.
     */
    override fun invoke(): Int =
        if (listState.firstVisibleItemIndex == 0) listState.firstVisibleItemScrollOffset else 0
}
