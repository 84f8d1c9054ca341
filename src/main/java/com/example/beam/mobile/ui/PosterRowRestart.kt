/*
 * Holds every argument of one PosterRow call. When invoked with a composer, it calls PosterRow
 * again with the same title, items, key, width and card.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.unit.Dp
import kotlin.Unit

class PosterRowRestart<T>(
    private val title: String,
    private val items: List<T>,
    private val key: ((T) -> Any)?,
    private val cardWidth: Dp,
    private val card: @Composable (T, Dp) -> Unit,
    private val changed: Int
) : (Composer, Int) -> Unit {

    override operator fun invoke(composer: Composer, flags: Int) {
        // The flags passed on are the stored changed mask with bit 1 set, put through
        // Updater.updateChangedFlags.
        PosterRow(
            title, items, key, cardWidth, card, composer, Updater.updateChangedFlags(changed or 1)
        )
    }
}
