/*
 * Calls pick with the captured context and choice state; kind 0 passes an empty string, and any
 * other value passes "ask".
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PlayerPageChoiceAction(
    private val kind: Int,
    private val context: Context,
    private val choice: MutableState<String>
) : (() -> Unit) {
    override fun invoke() {
        pick(context, choice, if (kind == 0) "" else "ask")
    }
}
