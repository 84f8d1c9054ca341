/*
 * Implements every row-end button as one Function0 type, with kind picking the action. Kinds 0 and
 * 1 hand the download to CastManager.pick, 2 pauses it, and 3 and 4 resume it. Any other kind
 * removes it by key.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads

// Click actions of a download row: cast, pause, resume or remove.
internal class RowEndActions(
    private val kind: Int,
    private val download: Download,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0, 1 -> CastManager.pick(download)
            2 -> Downloads.pause(download.key)
            3, 4 -> Downloads.resume(download.key)
            else -> Downloads.remove(download.key)
        }
    }
}
