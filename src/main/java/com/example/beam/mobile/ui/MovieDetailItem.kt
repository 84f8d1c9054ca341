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

@Composable
internal fun LazyItemScope.HeaderContent(
    movie: Movie,
    detail: Detail?,
    kids: Boolean,
    onBack: () -> Unit,
    state: LazyListState,
    ready: Boolean,
) {
    MovieDetailItem(movie, detail, kids, onBack, state, ready)(this)
}

internal class MovieDetailItem(
    val movie: Movie,
    val detail: Detail?,
    val kids: Boolean,
    val onBack: () -> Unit,
    val state: LazyListState,
    val ready: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope
    ): Unit {
        val parts: List<String> =
            listOf(movie.year, detail?.rated ?: "", genreLine(movie.genres, kids))
        DetailHeader(
            title = movie.title,
            // Empty parts are left out of the meta line
            meta =
                parts
                    .filter { it.length > 0 }
                    .joinToString(" \u00b7 "),
            poster = movie.poster,
            backdrop = detail?.backdrop ?: "",
            logo = detail?.logo ?: "",
            onBack = onBack,
            // Read only when the header draws, as on the show page.
            scrollOffset = { state.firstVisibleItemScrollOffset.toFloat() },
            framable = !kids,
            ready = ready,
        )
    }
}
