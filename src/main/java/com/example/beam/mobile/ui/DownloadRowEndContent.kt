/*
 * Calls RowEnd again for kinds 0 and 2, or ActiveRow for kind 1, with the stored download and
 * manage flag. With any other kind, invoke does nothing.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.example.beam.mobile.data.Download

// Recomposes RowEnd or ActiveRow with their last arguments.
internal class DownloadRowEndContent(
    private val d: Any?,
    private val manage: Boolean,
    private val changed: Int,
    private val kind: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        val i = updateChangedFlags(changed or 1)
        when (kind) {
            // d is cast to Download, so a value of any other type throws ClassCastException.
            0 -> RowEnd(d as Download, manage, p1, i)
            1 -> ActiveRow(d as Download, manage, p1, i)
            2 -> RowEnd(d as Download, manage, p1, i)
        }
    }
}
