/*
 * Renders one of several composables chosen by an integer kind, casting the loosely typed
 * constructor values to whatever the chosen branch needs.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.grid.LazyGridItemProviderImpl
import androidx.compose.foundation.pager.PagerLazyLayoutItemProvider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared content for several small composables; for kinds 1-3 `text` is the item provider,
// `changed` the item index and `modifier` the item key.
class HintContent(
    private val kind: Int,
    private val text: Any? = null,
    private val modifier: Any? = null,
    private val changed: Int = 0
) {
    @Composable
    operator fun invoke() {
        when (kind) {
            // Kind 0 needs a String and a Modifier, and any kind above 3 needs two Strings; a
            // value of the wrong type throws ClassCastException during composition.
            0 -> Hint(text as String, modifier as Modifier)
            1 -> (text as LazyListItemProviderImpl).Item(changed, modifier)
            2 -> (text as LazyGridItemProviderImpl).Item(changed, modifier)
            3 -> (text as PagerLazyLayoutItemProvider).Item(changed, modifier)
            else -> SectionTitle(text as String, modifier as String)
        }
    }
}
