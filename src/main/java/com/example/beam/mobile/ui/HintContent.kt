/*
 * Renders one of several composables chosen by an integer kind, casting the loosely typed
 * constructor values to whatever the chosen branch needs.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared content of Hint (kind 0) and SectionTitle.
class HintContent(
    private val kind: Int,
    private val text: Any? = null,
    private val modifier: Any? = null,
    private val changed: Int = 0
) {
    @Composable
    operator fun invoke() {
        when (kind) {
            // Kind 0 needs a String and a Modifier, and any other kind needs two Strings; a
            // value of the wrong type throws ClassCastException during composition.
            0 -> Hint(text as String, modifier as Modifier)
            else -> SectionTitle(text as String, modifier as String)
        }
    }
}
