/*
 * Draws the movies part of the downloads list. The outer instance supplies a nested instance as
 * the Group's content, and that instance emits one MovieRow per download. Each row's click handler
 * is kept in the composition and rebuilt only when its inputs change.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.beam.mobile.data.Download

// Kind 0: the "Movies" list item; any other kind: the movie rows inside that group.
internal class MoviesSection(
    private val kind: Int,
    private val movies: List<Download>,
    private val kids: Boolean,
    private val ctx: Context,
    private val allState: State<Any?>,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: Any?) {
        when (kind) {
            0 -> {
                Group("Movies") { MoviesSection(1, movies, kids, ctx, allState)(this) }
            }
            else -> {
                movies.forEach { d ->
                    // The handler is rebuilt when ctx is a different instance or when the download
                    // or allState changed. Otherwise the value stored on an earlier pass is
                    // reused, so MovieRow receives the same callback object and can skip.
                    val onPlay = remember(ctx, d, allState) {
                        { PlayActions.downloaded(ctx, d, allState.value as List<Download>) }
                    }
                    MovieRow(d, !kids, onPlay)
                }
            }
        }
    }
}
