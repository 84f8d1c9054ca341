/*
 * Suspends for a fixed 600 ms, then sets waited only if loading has not finished.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

/**
 * Waits 600 ms and marks [waited] as set if the detail data has not been loaded by then.
 */
suspend fun waitForDetailReady(waited: MutableState<Boolean>, loadedNow: State<Boolean>) {
    delay(timeMillis = 600L)
    // loadedNow is read after the delay, so a load that finishes in time leaves waited untouched.
    if (!loadedNow.value) waited.value = true
}
