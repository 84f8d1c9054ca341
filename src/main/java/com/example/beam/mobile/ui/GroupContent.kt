/*
 * Captures a title and composable content so that Group (kind 0) or SettingsGroup can be called
 * again with a new Composer. Both receive the stored flags with 1 ORed in, and p2 is unused.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Recomposes Group (kind 0) or SettingsGroup (any other kind) with their last arguments.
internal class GroupContent(
    private val title: String,
    private val content: Function3<Any?, Composer, Int, Unit>,
    private val changed: Int,
    private val kind: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        when (kind) {
            0 -> Group(title, content, p1, updateChangedFlags(changed or 1))
            else -> SettingsGroup(title, content, p1, updateChangedFlags(changed or 1))
        }
    }
}
