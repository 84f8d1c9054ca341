/*
 * Holds loosely typed arguments and, when invoked as a composable, renders PlainSwitch for
 * kind 0, casting each stored value to the parameter type that call expects.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable

private class PlainSwitchContent(
    private val kind: Int,
    private val label: Any?,
    private val checked: Boolean,
    private val detail: Any?,
    private val enabled: Boolean,
    private val onChange: Any?
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // A mismatched cast throws at invoke time.
        when (kind) {
            0 -> PlainSwitch(
                title = label as String,
                value = detail as String,
                checked = checked,
                enabled = enabled,
                onChange = onChange as (Boolean) -> Unit,
            )
        }
    }
}
