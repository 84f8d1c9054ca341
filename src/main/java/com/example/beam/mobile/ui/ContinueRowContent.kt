/*
 * Holds the Continue row's title, items, width and three callbacks, so the same ContinueRow call
 * can run later as a composable with no parameters.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.example.beam.mobile.data.ContinueItem

/** Recomposes the Continue row with the same arguments. */
internal class ContinueRowContent(private val title: String, private val cont: List<ContinueItem>, private val width: Dp, private val onMovie: (String) -> Unit, private val onShow: (String) -> Unit, private val onPlay: (ContinueItem) -> Unit) {
            @Composable
            operator fun invoke() {
                                ContinueRow(title, cont, width, onMovie, onShow, onPlay)
            }
}
