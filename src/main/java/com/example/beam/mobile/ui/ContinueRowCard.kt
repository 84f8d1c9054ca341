/*
 * Wraps a composable as a callable class that draws a ContinueCard for one item, sending its open
 * action to onShow or onMovie by item.isShow and its play action to onPlay.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.beam.mobile.data.ContinueItem

/** Card for one item in the Continue row. */
internal class ContinueRowCard(private val onMovie: (String) -> Unit, private val onShow: (String) -> Unit, private val onPlay: (ContinueItem) -> Unit) {
    @Composable
    operator fun invoke(item: ContinueItem, modifier: Modifier) {
                                // Opening branches on item.isShow, so a show key never reaches
                                // onMovie; both receive item.key unchanged, and onPlay the item.
                                ContinueCard(item = item, modifier = modifier, onOpen = {
                                    if (item.isShow) onShow(item.key) else onMovie(item.key)
                                }, onPlay = {
                                    onPlay(item)
                                })
    }
}
