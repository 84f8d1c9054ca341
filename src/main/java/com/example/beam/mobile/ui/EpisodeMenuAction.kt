/*
 * Click handler that closes the episode menu, then pauses a moving download or resumes a stalled
 * one by its key.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.MutableState

import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads

internal class EpisodeMenuAction(
    val moving: Boolean,
    val download: Download,
    val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        if (moving) Downloads.pause(download.key) else Downloads.resume(download.key)
    }
}
