/*
 * Sets searching, suspends on Discovery.find, stores its list in found, then clears searching, so
 * the list is already in place when the Search button is enabled again.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.beam.mobile.data.Discovery
import com.example.beam.mobile.data.FoundTv

/**
 * Runs the TV discovery, keeping [searching] set while it runs, and stores the result in [found].
 */
suspend fun searchForTvs(
    ctx: Context,
    searching: MutableState<Boolean>,
    found: MutableState<List<FoundTv>?>,
) {
    searching.value = true
    val results = Discovery.find(ctx, 3000L)
    found.value = results
    searching.value = false
}
