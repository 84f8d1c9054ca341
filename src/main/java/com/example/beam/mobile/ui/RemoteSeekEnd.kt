/*
 * Finishes a seek-bar drag by sending an absolute "seek" to the dragged position, or to fraction
 * if no drag value is set.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.MutableState

class RemoteSeekEnd(
    private val fraction: Float,
    private val dur: Long,
    private val ui: RemoteUi,
    private val dragging: MutableState<Float?>,
) : () -> Unit {
    override fun invoke() {
        val f: Float = dragging.value ?: fraction
        // Example: fraction 0.25 with dur 200_000 seeks to 50_000 ms.
        val ms: Long = (f * dur).toLong()

        dragging.value = null
        ui.onAction("seek", ms)
    }
}
