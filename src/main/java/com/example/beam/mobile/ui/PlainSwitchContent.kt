/*
 * Holds loosely typed arguments and, when invoked as a composable, renders one of two composables
 * chosen by classId, casting each stored value to the parameter type that call expects.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.text.selection.OffsetProvider
import androidx.compose.foundation.text.selection.SelectionHandle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.ResolvedTextDirection

private class PlainSwitchContent(
    private val classId: Int,
    private val label: Any?,
    private val checked: Boolean,
    private val detail: Any?,
    private val enabled: Boolean,
    private val onChange: Any?
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // classId 0 renders PlainSwitch and any other value renders SelectionHandle, so the same
        // fields carry different types, and a mismatched cast throws at invoke time.
        when (classId) {
            0 -> PlainSwitch(
                title = label as String,
                value = detail as String,
                checked = checked,
                enabled = enabled,
                onChange = onChange as (Boolean) -> Unit,
            )
            else -> SelectionHandle(
                label as OffsetProvider,
                checked,
                detail as ResolvedTextDirection,
                enabled,
                onChange as Modifier,
            )
        }
    }
}
