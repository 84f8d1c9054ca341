/*
 * Lazy-list item that shows a movie's action buttons, with a target built from the movie and
 * onShow.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Movie

internal class MovieActionsItem(
    val movie: Movie,
    val kids: Boolean,
    val download: Download,
    val offline: Boolean,
    val ctx: State<Boolean>,
    val onShow: (String) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        `$this$item`: LazyItemScope
    ): Unit {
        // Reading ctx.value during composition makes this item recompose whenever that state
        // changes.
        MovieActions(movie, kids, download, offline, ctx.value, MovieActionTarget(movie, onShow))

        return
    }
}
