/*
 * Captures a backdrop key and a State-held map, so a caller can read the current frame value
 * lazily.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.State

/** Reads the value stored for the backdrop, 0 when there is none. */
internal class ShowSpotlightFrame(
    private val backdrop: String,
    private val frames: State<Map<String, Float>>
) : () -> Float {
    override fun invoke(): Float {
        // frames.value is read on every call, so each call sees the latest map.
        return frames.value[backdrop] ?: 0.0f
    }
}
