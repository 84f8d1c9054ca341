/*
 * Turns horizontal drags on the detail header into a non-negative bias held in shared state, with
 * a haptic buzz when a drag starts.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectBackdropDrag(
    haptics: HapticFeedback,
    backdrop: String,
    dragBias: MutableState<Float>,
) {
    // The bias resets on start and cancel, and each step subtracts the drag delta, so leftward
    // motion grows it: a bias of 10 with a delta of -5 becomes 15, while a delta of 20 clamps it
    // to 0.
    detectHorizontalDragGestures(
        onDragStart = { haptics.performHapticFeedback(HapticFeedbackType.LongPress); dragBias.value = 0f },
        // The bias returns to rest as soon as the drag is over.
        onDragEnd = {
            dragBias.value = 0f
        },
        onDragCancel = { dragBias.value = 0f },
    ) { _, amount ->
        dragBias.value = kotlin.math.max(0f, dragBias.value - amount)
    }
}
