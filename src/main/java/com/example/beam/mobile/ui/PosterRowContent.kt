/*
 * Feeds a fixed list into a lazy row, where each index becomes one item that draws that element's
 * card at the shared card width.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

class PosterRowContent<T>(
    private val items: List<T>,
    private val key: ((T) -> Any)?,
    private val card: @Composable (T, Dp) -> Unit,
    private val cardWidth: Dp
) : (LazyListScope) -> Unit {

    override operator fun invoke(lazyRow: LazyListScope) {
        lazyRow.items(
            items.size,
            key = key?.let { getKey -> { i: Int -> getKey(items[i]) } },
        ) { i ->
            card(items[i], cardWidth)
        }
    }
}
