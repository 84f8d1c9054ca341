/*
 * Draws every season as a chip in one horizontally scrolling row that sits inside a single item of
 * an outer lazy list, and a tap on a chip stores its season in pickedSeasonState.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp

class ShowDetailScreenSeasonsItem(
    private val seasons: List<Int>,
    private val season: Int,
    private val pickedSeasonState: MutableIntState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    LazyRow(contentPadding = PaddingValues(16.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    items(seasons.size) { i -> ShowDetailScreenChipItem(seasons, season, pickedSeasonState)(this, i) }
    }
    }
}
