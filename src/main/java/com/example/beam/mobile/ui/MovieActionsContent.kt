/*
 * Holds the arguments of one MovieActions call so it can be run again with a new composer,
 * repeating the same movie, resumable, download, kids and offline values and download callback.
 */
package com.example.beam.mobile.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Movie

private class MovieActionsContent(
    private val movie: Movie,
    private val resumable: Boolean,
    private val download: Download?,
    private val kids: Boolean,
    private val offline: Boolean,
    private val onDownload: () -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        MovieActions(
            movie = movie,
            resumable = resumable,
            download = download,
            kids = kids,
            offline = offline,
            onDownload = onDownload,
            composer = composer,
            changed = updateChangedFlags(changed or 0x1),
        )
    }
}
