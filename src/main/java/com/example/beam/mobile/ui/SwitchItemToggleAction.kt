/*
 * Calls onChange with the inverse of checked, which is fixed when the action is built.
 */
package com.example.beam.mobile.ui

internal class SwitchItemToggleAction(
    private val onChange: (Boolean) -> Unit,
    private val checked: Boolean
) : (() -> Unit) {
    override fun invoke() {
        onChange(!checked)
    }
}
