/*
 * Menu action that closes showMenu, then marks the show watched in BeamStore. It always passes
 * true, so it never unmarks.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.MutableState
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Show

class ToggleWatchedAction(
    val show: Show,
    val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        BeamStore.setShowWatched(show, true)
    }
}
