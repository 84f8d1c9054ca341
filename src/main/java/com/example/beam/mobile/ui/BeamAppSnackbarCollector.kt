/*
 * The collector's meaning depends on kind, so target must match it: a SnackbarHostState for 0,
 * otherwise a MotionDurationScaleImpl.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.MotionDurationScaleImpl

import kotlinx.coroutines.flow.FlowCollector

// ── Messaging ──────────────────────────────────────────────────────────────────────────────────────
// Kind 0 shows each emitted message as a snackbar; any other kind forwards the value as the motion
// duration scale.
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

            else -> {
                // Any Number is accepted; for example, an Int 2 becomes 2.0f.
                val scale = (value as Number).toFloat()
                (target as MotionDurationScaleImpl).scaleFactor = scale
            }
        }
    }
}
