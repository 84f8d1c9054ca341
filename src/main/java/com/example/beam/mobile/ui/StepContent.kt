/*
 * Combines three call-again cases in one type, and the fields change meaning with kind. For Step,
 * n and text are its arguments and changed holds its flags. For WatchedBadge and KidsHeader, text
 * holds the Modifier, n supplies the flags with 1 ORed in, and changed goes into the final
 * parameter.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

// Recomposes Step (kind 0), WatchedBadge (kind 1) or KidsHeader with their last arguments.
internal class StepContent(
    private val kind: Int,
    private val n: Int,
    private val text: Any?,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        when (kind) {
            0 -> {
                val ap3: Int = updateChangedFlags(changed or 1)
                Step(n, text as String, p1, ap3)
            }
            1 -> WatchedBadge(text as Modifier, p1, updateChangedFlags(n or 1), changed)
            else -> KidsHeader(text as Modifier, p1, updateChangedFlags(n or 1), changed)
        }
    }
}
