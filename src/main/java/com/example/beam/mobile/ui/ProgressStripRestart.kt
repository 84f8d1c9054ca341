/*
 * Captures one ProgressStrip call's progress, modifier, changed mask and default mask, then
 * repeats that call on whichever composer invokes it.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import kotlin.Unit

class ProgressStripRestart(
    private val progress: Int,
    private val changed: Int,
    private val default: Int,
    private val modifier: Modifier
) : (Composer, Int) -> Unit {

    override operator fun invoke(composer: Composer, flags: Int) {
        // The modifier goes second and the default mask goes last, not in constructor order.
        ProgressStrip(
            progress, modifier, composer, Updater.updateChangedFlags(changed or 1), default
        )
    }
}
