/*
 * Captures DownloadTile's arguments, including the onStart callback, so it can be called again
 * with whichever Composer is supplied. p2 is ignored, and the stored flags with 1 ORed in are
 * passed on.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.example.beam.mobile.data.Download

// Recomposes DownloadTile with the arguments it was last called with.
internal class DownloadTileContent(
    private val dl: Download,
    private val onStart: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val default: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        DownloadTile(dl, onStart, modifier, p1, updateChangedFlags(changed or 1), default)
    }
}
