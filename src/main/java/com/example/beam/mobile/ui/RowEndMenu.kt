/*
 * Builds the DropdownMenuItems of a download's overflow menu. With kind 0 it shows one item whose
 * action removes the download. Otherwise a DONE download gets one remove item. Any other download
 * gets a toggle item, whose label and action depend on whether it is running or queued, then a
 * remove item. Each onClick is stored in the composition and reused until its inputs change.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download

// Items of a download row's overflow menu; which ones depend on kind and the download's state.
internal class RowEndMenu(
    private val download: Download,
    private val menuState: MutableState<Boolean>,
    private val kind: Int,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p1: ColumnScope, p2: Composer, i: Int) {
        val dirty: Int = i
        if ((dirty and 0x11) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        when (kind) {
            0 -> {
                val ap3 = `ComposableSingletons$DownloadsScreenKt`.lambda_15
                // Each remembered callback sits in its own replaceable group. This keeps the slots
                // read by rememberedValue aligned when a different branch is taken on a later
                // pass.
                p2.startReplaceableGroup(-1197792586)
                val changed: Boolean = p2.changed(download)
                var it = p2.rememberedValue()
                if (changed || it == Composer.Empty) {
                    it = RowEndMenuActions(0, download, menuState)
                    p2.updateRememberedValue(it)
                }
                p2.endReplaceableGroup()
                // The as? cast followed by !! throws if the remembered value is not a Function0.
                DropdownMenuItem(text = ap3, onClick = (it as? Function0<Unit>)!!)
            }
            else -> {
                // Only DONE downloads get the single-item menu; every other state takes the else
                // branch.
                if (download.state == DlState.DONE) {
                    p2.startReplaceableGroup(1202978401)
                    val text = `ComposableSingletons$DownloadsScreenKt`.lambda_16
                    p2.startReplaceableGroup(1202978505)
                    val changed: Boolean = p2.changed(download)
                    var it = p2.rememberedValue()
                    if (changed || it == Composer.Empty) {
                        it = RowEndMenuActions(4, download, menuState)
                        p2.updateRememberedValue(it)
                    }
                    p2.endReplaceableGroup()
                    DropdownMenuItem(text = text, onClick = (it as? Function0<Unit>)!!)
                    p2.endReplaceableGroup()
                } else {
                    p2.startReplaceableGroup(1202978675)
                    val state = download.state
                    // running is true for RUNNING and QUEUED and false otherwise. For example, a
                    // QUEUED download gives true and a PAUSED or FAILED one gives false.
                    val running = state == DlState.RUNNING || state == DlState.QUEUED
                    val ap3 = composableLambda(p2, -231457771, true, `DetailScreensKt$EpisodeRow$1$3$3$7`(running, download, 1))
                    p2.startReplaceableGroup(1202979175)
                    // The toggle's handler is built from running as well as the download, so a
                    // change in either one rebuilds it.
                    val changed: Boolean = p2.changed(running) or p2.changed(download)
                    var it = p2.rememberedValue()
                    if (changed || it == Composer.Empty) {
                        it = `DetailScreensKt$EpisodeRow$1$3$3$8$1`(running, download, menuState, 1)
                        p2.updateRememberedValue(it)
                    }
                    p2.endReplaceableGroup()
                    DropdownMenuItem(text = ap3, onClick = (it as? Function0<Unit>)!!)
                    val ap31 = `ComposableSingletons$DownloadsScreenKt`.lambda_17
                    p2.startReplaceableGroup(1202979465)
                    val changed1: Boolean = p2.changed(download)
                    var it1 = p2.rememberedValue()
                    if (changed1 || it1 == Composer.Empty) {
                        it1 = RowEndMenuActions(5, download, menuState)
                        p2.updateRememberedValue(it1)
                    }
                    p2.endReplaceableGroup()
                    DropdownMenuItem(text = ap31, onClick = (it1 as? Function0<Unit>)!!)
                    p2.endReplaceableGroup()
                }
            }
        }
    }
}
