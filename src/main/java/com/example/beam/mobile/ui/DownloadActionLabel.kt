/*
 * Chooses the text for the pause, resume or retry download menu item.
 */
package com.example.beam.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download

internal class DownloadActionLabel(val moving: Boolean, val download: Download) {
    @Composable
    operator fun invoke() {
        // A moving download shows Pause; otherwise a FAILED download shows Retry, and any other
        // state shows Resume.
        Text(
            if (moving) "Pause download" else if (download.state == DlState.FAILED) "Retry download" else "Resume download"
        )
    }
}
