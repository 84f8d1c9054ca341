/*
 * Adapts the history list to a Kotlin Grouping, so counts or folds can run per day without
 * building the groups up front.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.HistoryItem

// Groups history items by the day they were last played.
class HistoryByDay(
    private val items: ArrayList<HistoryItem>,
    private val clock: HomeClock,
) : Grouping<HistoryItem, Any?> {
    override fun sourceIterator(): Iterator<HistoryItem> = items.iterator()

    /**
     * Items whose lastPlayed falls on the same clock day share one key.
     */
    override fun keyOf(element: HistoryItem): Any? = clock.dayOf(element.lastPlayed)
}
