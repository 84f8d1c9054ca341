/*
 * Captures imdb, rt, detail and a changed mask, then calls Ratings with the caller's composer. The
 * mask gets its lowest bit set and passes through updateChangedFlags first.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import com.example.beam.mobile.data.Detail

class RatingsLambda(
    val imdb: Double,
    val rt: Int,
    val detail: Detail?,
    val changed: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        Ratings(imdb, rt, detail, composer, Updater.updateChangedFlags(changed or 1))
    }
}
