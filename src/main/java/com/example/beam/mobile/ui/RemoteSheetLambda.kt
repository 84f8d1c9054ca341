/*
 * Zero-argument lambda, chosen by kind, that either stops remote playback and dismisses the
 * sheet, or collects downloads of one kind.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.State

import com.example.beam.mobile.data.Download

class RemoteSheetLambda(
    private val ui: Any?,
    private val kind: Int,
    private val onDismiss: Any?,
) : () -> Any? {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                (ui as RemoteUi).onAction("stop", null)
                (onDismiss as () -> Unit).invoke()
                // The return type is Any, so Unit is returned explicitly.
                return Unit
            }
            else -> {
                val kind = onDismiss as LibraryKind
                // Reads the State's current value and keeps downloads of the given kind. The first
                // item for each id is kept, and the rest are returned as a HashSet.
                return (ui as State<Iterable<Download>>).value.asSequence()
                    .filter { it.isEpisode == (kind == LibraryKind.SHOWS) }
                    .distinctBy { it.key }
                    .toCollection(HashSet())
            }
        }
    }
}
