/*
 * Turns a numbered remote-bar slot into a RemoteUi command: 0 and 3 send "toggle", 1 "prev", 2 and
 * 4 a relative "seekBy", and anything else "next".
 */
package com.example.beam.mobile.ui

class RemoteBarAction(
    private val ui: RemoteUi,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> ui.onAction("toggle", null)
            1 -> ui.onAction("prev", null)
            // The seekBy amounts are milliseconds: 10 s back here and 30 s forward below.
            2 -> ui.onAction("seekBy", -10_000L)
            3 -> ui.onAction("toggle", null)
            4 -> ui.onAction("seekBy", 30_000L)
            else -> ui.onAction("next", null)
        }
    }
}
