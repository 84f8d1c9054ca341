/*
 * Closes the menu by setting menuState to false before acting, so it shuts whichever action runs.
 * Kind 1 then hands the download to CastManager.pick. Every other kind, including 0, 4 and 5,
 * removes the download by key.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.MutableState
import com.example.beam.mobile.cast.CastManager
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads

// Overflow-menu actions: close the menu, then cast or remove the download.
internal class RowEndMenuActions(
    private val kind: Int,
    private val download: Download,
    private val menuState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0, 4, 5 -> {
                menuState.value = false
                Downloads.remove(download.key)
            }
            1 -> {
                menuState.value = false
                CastManager.pick(download)
            }
            else -> {
                menuState.value = false
                Downloads.remove(download.key)
            }
        }
    }
}
