/*
 * Ties snackbar messages to the composition's lifetime.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.example.beam.mobile.data.BeamStore

// Shows every message the store emits as a snackbar.
@Composable
private fun BeamAppMessages(snackbar: SnackbarHostState) {
    // Keying on the host restarts collection when a new host is passed. Collection stops when this
    // leaves composition.
    LaunchedEffect(snackbar) {
        BeamStore.messages.collect(BeamAppSnackbarCollector(0, snackbar))
    }
}
