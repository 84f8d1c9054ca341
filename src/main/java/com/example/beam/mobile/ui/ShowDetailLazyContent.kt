/*
 * Builds the rows of the show detail screen's lazy list by acting as a function applied to a
 * LazyListScope. Every input comes through the constructor, including Compose state holders that
 * the row composables share and write, so the class keeps no state of its own. Each invoke emits
 * rows only from the values it was given. Fixed string keys keep each row's identity across
 * recompositions.
 */
package com.example.beam.mobile.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.beam.mobile.data.Detail
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show

/**
 * The show detail screen's `LazyColumn` content: the header first, then, once [ready],
 * ratings, actions, overview, tags, the season picker or title, the picked season's
 * episodes, credits and cast. Kids mode leaves out ratings, tags, credits and cast.
 */
class ShowDetailLazyContent(
    private val ready: Boolean,
    private val kids: Boolean,
    private val seasons: List<Int>,
    private val eps: List<Episode>?,
    private val detail: Detail?,
    private val show: Show,
    private val onBack: () -> Unit,
    private val listState: LazyListState,
    private val offlineState: State<Boolean>,
    private val showMenu: MutableState<Boolean>,
    private val startDownload: (List<Download>) -> Unit,
    private val season: Int,
    private val nextIndex: Int,
    private val ctx: Context,
    private val pickedSeasonState: MutableIntState,
    private val downloads: Map<String, Download>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope): Unit = with(scope) {
        item(key = "header") {
            ShowDetailScreenHeaderItem(show, detail, kids, onBack, listState, ready, offlineState, showMenu, eps, startDownload, season)
        }
        // Until ready is true only the header is emitted. After that, kids mode still drops
        // ratings, tags, credits and cast.
        if (ready) {
            if (!kids) {
                item(key = "ratings") { ShowRatings(show, detail) }
            }
            item(key = "actions") {
                ShowDetailScreenActionsItem(eps, nextIndex, ctx, show, kids, offlineState)(this)
            }
            item(key = "overview") { ShowDetailScreenSectionItem(detail, 0)(this) }
            if (!kids) {
                item(key = "tags") { ShowTagsContent(show) }
            }
            // Two or more seasons get a picker that writes through pickedSeasonState, exactly
            // one gets a plain title, and an empty list gets neither row.
            if (seasons.size > 1) item(key = "seasons") { ShowDetailScreenSeasonsItem(seasons, season, pickedSeasonState)(this) }
            else if (seasons.size == 1) item(key = "season-title") { SeasonTitle(seasons) }
            // Only episodes whose season equals season become rows. For example, with seasons 1
            // and 2 and season set to 2, only season-2 episodes are listed. A null eps adds no
            // rows at all.
            eps?.filter { e: Episode -> e.season == season }?.let { seasonEps: List<Episode> ->
                items(items = seasonEps, key = episodeItemKey, contentType = episodeItemContentType) { ep: Episode ->
                    ShowDetailScreenEpisodeItem(seasonEps, downloads, kids, ctx, show, eps, startDownload, offlineState)(this, seasonEps.indexOf(ep))
                }
            }
            if (!kids) {
                item(key = "credits") { ShowDetailScreenSectionItem(detail, 4)(this) }
                // The credits row is added whenever kids is false, but the cast row also needs a
                // non-null, non-empty cast list.
                if (!detail?.cast.isNullOrEmpty()) {
                    item(key = "cast") { ShowDetailScreenSectionItem(detail, 5)(this) }
                }
            }
        }
    }
}
