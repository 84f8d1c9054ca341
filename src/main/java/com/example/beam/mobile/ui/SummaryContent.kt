/*
 * Stores the ready count, byte total and free space so Summary can be called again with a given
 * Composer. p2 is unused, and the stored flags are passed with 1 ORed in.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Recomposes Summary with the arguments it was last called with.
internal class SummaryContent(
    private val ready: Int,
    private val bytes: Long,
    private val free: Long,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        Summary(ready, bytes, free, p1, updateChangedFlags(changed or 1))
    }
}
