/*
 * Wraps one of two composable calls, chosen by classId, with its arguments stored in untyped
 * slots that Content casts back: RemoteBar (0; its plain call stands in BeamBottomTabBar) and a
 * download's MovieRow (the downloads step's).
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable

import com.example.beam.mobile.data.Download

class RemoteBarCall private constructor(
    private val ui: Any?,
    private val onOpen: Any?,
    private val aboveSystemBar: Boolean,
    private val changed: Int,
    private val classId: Int,
) {
    /**
     * Reorders the caller's arguments into the primary order; the caller picks classId, and 0
     * gives the remote bar.
     */
    constructor(
        ui: Any?,
        aboveSystemBar: Boolean,
        onOpen: () -> Unit,
        changed: Int,
        classId: Int,
    ) : this(ui, onOpen, aboveSystemBar, changed, classId)

    @Composable
    fun Content() {
        // Any classId other than 0 treats ui as a Download row.
        when (classId) {
            0 -> RemoteBar(ui as RemoteUi, aboveSystemBar, onOpen as () -> Unit)
            else -> MovieRow(ui as Download, aboveSystemBar, onOpen as () -> Unit)
        }
    }
}
