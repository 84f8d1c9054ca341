/*
 * Wraps two composables as callable classes. The first draws a ContinueCard for one item, sending
 * its open action to onShow or onMovie by item.isShow and its play action to onPlay. The second
 * lays out a settings page chosen by target and shares the MutableState current with the pages.
 * The MAIN page writes the next page into current, and CONNECTION resets it to MAIN before calling
 * onDone.
 */
package com.example.beam.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beam.mobile.data.ContinueItem

/** Card for one item in the Continue row. */
internal class HomeScreenContinueRow2(private val onMovie: (String) -> Unit, private val onShow: (String) -> Unit, private val onPlay: (String) -> Unit) {
    @Composable
    operator fun invoke(item: ContinueItem, modifier: Modifier) {
                                // Opening branches on item.isShow, so a show key never reaches
                                // onMovie; every callback receives item.key unchanged.
                                ContinueCard(item = item, modifier = modifier, onOpen = {
                                    if (item.isShow) onShow(item.key) else onMovie(item.key)
                                }, onPlay = {
                                    onPlay(item.key)
                                })
    }
}
