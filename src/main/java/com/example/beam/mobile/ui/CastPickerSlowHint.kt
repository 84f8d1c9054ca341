/*
 * Waits eight seconds, then sets the given slow flag to true.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun showSlowHint(slow: MutableState<Boolean>) {
    delay(8_000)
    slow.value = true
}
