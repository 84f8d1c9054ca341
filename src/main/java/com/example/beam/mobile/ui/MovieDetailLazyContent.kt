/*
 * Builds the rows of the movie detail list. When invoked with a LazyListScope, it adds keyed items
 * in a fixed order. The header always comes first, and every other row is added only once ready is
 * true. Kids mode drops ratings, tags, credits and cast, but keeps actions and overview.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.example.beam.mobile.data.Detail
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Movie

class MovieDetailLazyContent(
    val ready: Boolean,
    val kids: Boolean,
    val detail: Detail?,
    val movie: Movie,
    val onBack: () -> Unit,
    val listState: LazyListState,
    val resumable: Boolean,
    val download: Download?,
    val startDownload: (List<Download>) -> Unit,
    val offlineState: State<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The header is added even while ready is false, so the list always has at least one row
        // during loading.
        scope.item(key = "header") {
            HeaderContent(movie, detail, kids, onBack, listState, ready)
        }
        if (ready) {
            // Ratings, tags, credits and cast are left out in kids mode.
            if (!kids) {
                // Keys are fixed strings, so each new row needs a key that no other row here uses.
                scope.item(key = "ratings") {
                    RatingsContent(movie, detail)
                }
            }
            // The caller's offlineState is passed straight through, so
            // ActionsContent and the caller share the same state object.
            scope.item(key = "actions") {
                ActionsContent(movie, resumable, download, kids, startDownload, offlineState)
            }
            scope.item(key = "overview") {
                OverviewContent(detail, 1)
            }
            if (!kids) {
                scope.item(key = "tags") {
                    TagsContent(movie)
                }
                scope.item(key = "credits") {
                    OverviewContent(detail, 2)
                }
                // A null detail or a null cast counts as empty, so no blank cast row appears. For
                // example, with ready true, kids false and an empty cast, the rows are header,
                // ratings, actions, overview, tags and credits.
                if (!detail?.cast.isNullOrEmpty()) {
                    scope.item(key = "cast") {
                        OverviewContent(detail, 3)
                    }
                }
            }
        }
    }
}
