/*
 * Lazy-list item that draws a movie's detail header from the movie and its optional detail. While
 * detail is null, the rating, backdrop and logo fall back to empty strings.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import com.example.beam.mobile.data.Detail
import com.example.beam.mobile.data.Movie

internal class MovieDetailItem(
    val movie: Movie,
    val detail: Detail?,
    val kids: Boolean,
    val scope: () -> Unit,
    val state: LazyListState,
    val offline: Boolean,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        `$this$item`: LazyItemScope
    ): Unit {
        val title: String = movie.title
        val array: List<String> =
            listOf(movie.year, detail?.rated ?: "", movie.genres.genreLine(kids))
        DetailHeader(
            title = title,
            // Empty parts are left out of the meta line
            meta =
                array
                    .filter { it.length > 0 }
                    .joinToString(" \u00b7 "),
            poster = movie.poster,
            backdrop = detail?.backdrop ?: "",
            logo = detail?.logo ?: "",
            onBack = scope,
            onAi = ListStateCallback(state, 1),
            aiOn = !kids,
            offline = offline,
        )

        return
    }
}
