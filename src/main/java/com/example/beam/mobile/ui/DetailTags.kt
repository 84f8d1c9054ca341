/*
 * Redraws one of two composables from the saved values when Compose restarts the group.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater

import coil.size._Sizes

import okio.Utf8

/**
 * Recompose callback that draws [values] again, either as tags or as a collage
 * backdrop depending on [classId].
 */
class DetailTags(private val changed: Int, private val classId: Int, private val values: List<String>) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, p1: Int) {
        // classId 0, and any value not matched, draws tags, while 1 and 2 draw the collage
        // backdrop. Every branch ORs 1 into changed before passing it through
        // Updater.updateChangedFlags.
        when (classId) {
            0 -> _Sizes.`_access$Tags`(values, composer, Updater.updateChangedFlags(this.changed or 1))
            1 -> Utf8.CollageBackdrop(values, composer, Updater.updateChangedFlags(this.changed or 1))
            2 -> Utf8.CollageBackdrop(values, composer, Updater.updateChangedFlags(this.changed or 1))
            else -> _Sizes.`_access$Tags`(values, composer, Updater.updateChangedFlags(this.changed or 1))
        }
    }
}
