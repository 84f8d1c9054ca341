/*
 * Fills a LazyListScope with the downloads list in a fixed order: a summary item, then an "active"
 * item and a "movies" item when those lists are non-empty, then one item per show. Every field
 * except the numbers and kids arrives untyped and is cast where it is used.
 */
package com.example.beam.mobile.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.example.beam.mobile.data.Download

// Content of the downloads LazyColumn: summary, in-progress and movie sections, then one item per show.
internal class DownloadsListContent(
    private val active: Any?,
    private val bytes: Long,
    private val movies: Any?,
    private val free: Long,
    private val shows: Any?,
    private val ctx: Any?,
    private val allDelegate: Any?,
    private val kids: Boolean,
    private val ready: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        val scope = p1 as LazyListScope
        // The summary item is always added, even when every list is empty.
        scope.item("summary", null) { SummaryItemContent(ready, bytes, free)(this) }
        (active as List<Download>).let { act ->
            if (act.isNotEmpty()) {
                scope.item("active", null) { ActiveSection(0, act, kids)(this) }
            }
        }
        (movies as List<Download>).let { mov ->
            if (mov.isNotEmpty()) {
                scope.item("movies", null) { MoviesSection(0, mov, kids, ctx as Context, allDelegate as State<Any?>)(this) }
            }
        }
        val items: List<List<Download>> = shows as List<List<Download>>
        // Each show's key is "show:" + the showKey of its first download (downloadGroupKey), so every inner list must be non-empty,
        // because first() throws on an empty one. LazyColumn also requires these keys to differ
        // from each other and from the fixed keys above. The content type is null for every show.
        scope.items(
            items.size,
            { index -> BeamAppFunctions.downloadGroupKey(items[index])!! },
            { null },
        ) { index -> ShowsItemsBlock(items, kids, ctx as Context, allDelegate as State<Any?>)(this, index) }
        return Unit
    }
}
