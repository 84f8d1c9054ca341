/*
 * Calls pick with the captured context and choice state; classId 0 passes an empty string, and any
 * other value passes "ask".
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PlayerPageChoiceAction(
    private val classId: Int,
    private val context: Context,
    private val choiceDelegate: MutableState<String>
) : (() -> Unit) {
    override fun invoke() {
        pick(context, choiceDelegate, if (classId == 0) "" else "ask")
    }
}
