/*
 * Wraps a show and a callback as a no-argument function that, when called, hands the show's key to
 * the callback.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.Show

// Opens this show by its key, not by where it happens to sit in the list.
class ShowKeyAction(
    private val onShow: (String) -> Unit,
    private val show: Show,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        onShow(show.key)
    }
}
