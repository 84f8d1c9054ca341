/*
 * Reacts only to ON_START and ignores every other lifecycle event. BeamAppRefreshOnStart adds and
 * removes it.
 */
package com.example.beam.mobile.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.example.beam.mobile.data.BeamStore

internal class BeamAppLifecycleObserver : LifecycleEventObserver {
    /**
     * ON_START fires on each return to the foreground, so the refresh repeats every time.
     */
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        // Refresh the store each time the owner starts.
        if (event == Lifecycle.Event.ON_START) BeamStore.refresh()
    }
}
