/*
 * Builds the summary list item from the ready count, byte total and free space captured when the
 * list was filled, and hands them straight to Summary.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

// Content of the summary item at the top of the downloads list.
internal class SummaryItemContent(
    private val ready: Int,
    private val bytes: Long,
    private val free: Long,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        val dirty: Int = p3
        if ((dirty and 0x11) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        // The LazyItemScope receiver is never used.
        Summary(ready, bytes, free, p2, 0)
    }
}
