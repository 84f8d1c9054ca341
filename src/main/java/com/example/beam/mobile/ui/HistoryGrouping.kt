/*
 * Lets a Grouping aggregation run over items, computing each element's key as the iterator yields
 * it.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.HistoryItem

// Kind 0 groups history items by source and title; any other kind groups
// numbers by their int value.
class HistoryGrouping(
    private val items: List<*>,
    private val kind: Int,
) : Grouping<Any?, Any> {
    override fun keyOf(element: Any?): Any = when (kind) {
        0 -> {
            val item = element as HistoryItem
            // Pair compares by value, so items with equal src and title fall into one group even
            // when their other fields differ.
            Pair(item.src, item.title)
        }
        else -> (element as Number).toInt()
    }

    override fun sourceIterator(): Iterator<Any?> = items.iterator()
}
