/*
 * Binds the refresh observer to the composition's lifecycle owner.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalLifecycleOwner

// Keeps the refresh observer on the current lifecycle owner and removes it again on dispose.
@Composable
fun BeamAppRefreshOnStart() {
    val owner = LocalLifecycleOwner.current
    // When the owner changes, the old observer is removed and a fresh one is added to the new
    // owner.
    DisposableEffect(owner) {
        val observer = BeamAppLifecycleObserver()
        // Adding an observer replays events up to the current state, so an already started owner
        // triggers a refresh at once.
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}
