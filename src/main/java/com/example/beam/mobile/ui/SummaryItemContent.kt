/*
 * Builds the summary list item from the ready count, byte total and free space captured when the
 * list was filled, and hands them straight to Summary.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Content of the summary item at the top of the downloads list.
internal class SummaryItemContent(
    private val ready: Int,
    private val bytes: Long,
    private val free: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The LazyItemScope receiver is never used.
        Summary(ready, bytes, free)
    }
}
