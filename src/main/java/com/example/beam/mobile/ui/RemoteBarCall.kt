/*
 * Wraps one of four composable calls, chosen by classId, with its arguments stored in untyped
 * slots that Content casts back. The constructors differ in parameter order and fix classId for
 * some shapes, so every entry fills ui, onOpen and aboveSystemBar in the same primary order.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.ResolvedTextDirection

import com.example.beam.mobile.data.Download

import androidx.compose.foundation.text.selection.TextFieldSelectionManager

class RemoteBarCall private constructor(
    private val ui: Any?,
    private val onOpen: Any?,
    private val aboveSystemBar: Boolean,
    private val changed: Int,
    private val classId: Int,
) {
    /**
     * Selection-handle-icon form: the modifier goes into ui and the callback into onOpen, with
     * classId fixed at 1.
     */
    constructor(modifier: Modifier, function: () -> Unit, z: Boolean, i: Int) : this(modifier, function, z, i, 1)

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

    /**
     * Text-field-handle form: direction goes into ui, the manager into onOpen and the flag into
     * aboveSystemBar, with classId 2.
     */
    constructor(z: Boolean, direction: ResolvedTextDirection, manager: TextFieldSelectionManager, i: Int) : this(direction, manager, z, i, 2)

    @Composable
    fun Content() {
        // Any classId other than 0, 1 or 2 treats ui as a Download row.
        when (classId) {
            0 -> RemoteBar(ui as RemoteUi, aboveSystemBar, onOpen as () -> Unit)
            1 -> SelectionHandleIcon(
                ui as Modifier,
                onOpen as () -> Unit,
                aboveSystemBar
            )
            2 -> TextFieldSelectionHandle(
                aboveSystemBar,
                ui as ResolvedTextDirection,
                onOpen as TextFieldSelectionManager
            )
            else -> MovieRow(ui as Download, aboveSystemBar, onOpen as () -> Unit)
        }
    }
}
