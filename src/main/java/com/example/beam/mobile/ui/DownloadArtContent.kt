/*
 * Captures DownloadArt's arguments so it can be called again with whichever Composer is supplied.
 * The p2 value handed to invoke is ignored; the stored changed flags, with 1 ORed in, and the
 * default value are passed on instead.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.example.beam.mobile.data.Download

// Recomposes DownloadArt with the arguments it was last called with.
internal class DownloadArtContent(
    private val d: Download,
    private val modifier: Modifier,
    private val corner: androidx.compose.ui.unit.Dp,
    private val changed: Int,
    private val default: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        DownloadArt(d, modifier, corner, p1, updateChangedFlags(changed or 1), default)
    }
}
