/*
 * Draws the season chip at position i of items, and a tap stores that season in pickedSeasonState.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class ShowDetailScreenChipItem(
    private val items: List<Int>,
    private val selectedSeason: Int,
    private val pickedSeasonState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
    // The highlight compares against the selectedSeason fixed at construction, so it moves only
    // when a new item is built with the new value.
    val s = items[i]; FilterChip(selected = s == selectedSeason, onClick = { pickedSeasonState.intValue = s }, label = { Text("S$s") })
    }
}
