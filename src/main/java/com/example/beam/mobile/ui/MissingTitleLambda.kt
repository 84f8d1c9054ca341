/*
 * Draws either MissingTitle or ConnectionPage with the stored back callback, picking the screen by
 * a stored adapter number.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

private class MissingTitleLambda(
    private val onBack: () -> Unit,
    private val changed: Int,
    private val adapter: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) =
        when (adapter) {
            // Adapter 0 selects MissingTitle. Any other value, such as 1 or -1, falls to
            // ConnectionPage.
            0 -> MissingTitle(
                onBack = onBack,
                composer = composer,
                changed = updateChangedFlags(changed or 0x1),
            )
            else -> ConnectionPage(
                onBack = onBack,
                composer = composer,
                changed = updateChangedFlags(changed or 0x1),
            )
        }
}
