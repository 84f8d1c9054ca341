/*
 * Declared on CoroutineScope, so the launched search runs in, and is cancelled with, whatever
 * scope the caller passes.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.FoundTv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts a search only when no base address is stored and no search is already running.
internal fun CoroutineScope.startConnectionPageSearch(
    context: Context,
    searching: MutableState<Boolean>,
    found: MutableState<List<FoundTv>?>,
) {
    if (BeamStore.base.length == 0 && !searching.value) {
        // Nothing here writes searching, so stopping a second launch depends on other code setting
        // it to true.
        launch { searchForTvs(context, searching, found) }
    }
}
