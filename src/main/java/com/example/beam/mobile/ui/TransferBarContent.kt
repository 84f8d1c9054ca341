/*
 * Stores fraction and dim so TransferBar can be called again with a given Composer. The stored
 * flags are passed with 1 ORed in, and p2 is unused.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Recomposes TransferBar with the arguments it was last called with.
internal class TransferBarContent(
    private val fraction: Float,
    private val dim: Boolean,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        val ap3: Int = updateChangedFlags(changed or 1)
        TransferBar(fraction, dim, p1, ap3)
    }
}
