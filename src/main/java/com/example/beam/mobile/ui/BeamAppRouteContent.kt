/*
 * Hosts the chooser destination: ChooserRoute hands ChooserScreen the profile-pick action.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

/** The "chooser" destination: the profile picker. */
@Composable
internal fun ChooserRoute(nav: NavHostController) {
    // remember keyed on nav keeps the same action instance across recompositions and replaces it
    // only when a different controller arrives.
    val onPick = remember(nav) { BeamAppNavAction(nav, 0) }
    ChooserScreen(onPick)
}
