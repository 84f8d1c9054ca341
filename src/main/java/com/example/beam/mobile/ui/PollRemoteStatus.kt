/*
 * Refreshes remote status in a loop that runs only while the owner is resumed, fetching at once on
 * each resume. Each round waits an interval picked from current state, or less if kicked, then
 * fetches only if polling is allowed and the connection is online.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Conn

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

// Status poll interval:
//   * idle                     : 20s
//   * TV playing               :  4s
//   * fast poll or TV starting :  1s
// A remote kick cuts the wait short. All fetches pause while backgrounded.
suspend fun pollRemoteStatus(
    lifecycleOwner: LifecycleOwner,
    pollAllowed: State<Boolean>,
    pollFast: State<Boolean>,
) = lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
    // Fetch immediately on resume, then fall into the poll loop.
    val allowedNow = pollAllowed.value
    if (allowedNow && BeamStore.conn.value is Conn.Online) BeamStore.refreshStatus()
    while (true) {
        // The first match wins, so a TV that is both starting and playing polls every 1s.
        val interval = when {
            pollFast.value -> 1_000L
            BeamStore.tvStarting.value != null -> 1_000L
            BeamStore.tvPlaying.value != null -> 4_000L
            else -> 20_000L
        }
        // A kick and a timeout end the wait alike, and the result is ignored, so the fetch check
        // follows either way.
        withTimeoutOrNull(interval) { BeamStore.remoteKick.first() }
        val allowed = pollAllowed.value
        val conn = BeamStore.conn.value
        if (allowed && conn is Conn.Online) BeamStore.refreshStatus()
    }
}
