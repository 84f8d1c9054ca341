/*
 * Wraps a call to Badge as a two-argument Composer lambda, keeping the icon, tint and changed
 * flags so the call can be run again later.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class BadgeContent(
    private val icon: ImageVector,
    private val tint: Color,
    private val changed: Int,
) : Lambda<Unit>(2),
    Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        unused: Int,
    ) {
        // The incoming Int is ignored; the stored flags, with their low bit set, go through
        // updateChangedFlags instead.
        Badge(icon, tint, composer, Updater.updateChangedFlags(changed or 1))
    }
}
