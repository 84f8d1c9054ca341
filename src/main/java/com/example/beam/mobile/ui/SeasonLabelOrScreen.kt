/*
 * Chooses what to compose from kind: values 1 and 2 give season labels, and every other value
 * gives a whole screen.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Season labels (kinds 1 and 2, season 0 being the specials) and the screens that share this function.
@Composable
private fun SeasonLabelOrScreen(
    kind: Int,
    season: Int,
) {
    when (kind) {
        0 -> BeamApp()
        // For example, season 3 reads "Download Season 3" and season 0 reads "Download Specials".
        1 -> Text(if (season == 0) "Download Specials" else "Download Season $season")
        2 -> Text(if (season == 0) "Specials" else "Season $season")
        3 -> AboutPage()
        4 -> CastingPage()
        5 -> HomePage()
        else -> PlayerPage()
    }
}
