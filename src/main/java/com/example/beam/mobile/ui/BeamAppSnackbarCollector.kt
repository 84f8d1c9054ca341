/*
 * The collector behind BeamAppMessages: kind 0, with a SnackbarHostState as target, shows each
 * emitted message as a snackbar.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

// ── Messaging ──────────────────────────────────────────────────────────────────────────────────────
// Kind 0 shows each emitted message as a snackbar.
internal class BeamAppSnackbarCollector(
    private val kind: Int,
    private val target: Any,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // A mismatched value or target throws ClassCastException here and ends the
                // collection.
                val text = value as String
                val snackbar = target as SnackbarHostState
                // showSnackbar suspends until the snackbar is dismissed, so messages are shown one
                // at a time and later emissions wait.
                snackbar.showSnackbar(text)
            }
        }
    }
}
