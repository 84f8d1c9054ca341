/*
 * Captures the arguments for ShowDetailScreen so it can run later with a supplied composer. The
 * changed mask gets its lowest bit set and passes through updateChangedFlags, while default is
 * passed unchanged.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.unit.Dp

class ShowDetailScreenLambda(
    val key: String,
    val kids: Boolean,
    val onBack: () -> Unit,
    val bottomBar: Dp,
    val changed: Int,
    val default: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        ShowDetailScreen(key, kids, onBack, bottomBar, composer, Updater.updateChangedFlags(changed or 1), default)
    }
}
