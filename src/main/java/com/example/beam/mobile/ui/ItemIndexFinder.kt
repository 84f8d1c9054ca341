/*
 * Finds a lazy-layout item's index from its key by scanning the items in order.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider

internal class ItemIndexFinder(
    private val itemProvider: () -> LazyLayoutItemProvider
) : (Any?) -> Int {
    // Index of the item with the given key, or -1 if there is none
    override fun invoke(key: Any?): Int {
        // The provider is fetched once per call, so the whole scan sees a single item count.
        val provider = itemProvider()
        var index = 0

        while (index < provider.itemCount) {
            if (provider.getKey(index) == key) {
                return index
            } else {
                ++index
            }
        }

        return -1
    }
}
