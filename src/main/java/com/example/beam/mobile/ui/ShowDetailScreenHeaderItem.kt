/*
 * Builds the header item of a show's detail list. It assembles a subtitle from year, rating and
 * genres, takes backdrop and logo from the optional detail, and passes them to DetailHeader along
 * with an overflow menu. The menu's open flag lives in the caller-owned showMenu, so each menu
 * item clears it before calling BeamStore or startDownload.
 */
package com.example.beam.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Detail
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show

@Composable
internal fun LazyItemScope.ShowDetailScreenHeaderItem(
    show: Show,
    detail: Detail?,
    isKids: Boolean,
    onBack: () -> Unit,
    listState: LazyListState,
    ready: Boolean,
    offline: State<Boolean>,
    showMenu: MutableState<Boolean>,
    eps: List<Episode>?,
    startDownload: (List<Download>) -> Unit,
    season: Int,
) {
    // Delegating to the caller's MutableState sends every read and write of menuOpen straight to
    // showMenu.
    var menuOpen by showMenu

    // Empty parts are dropped before joining, so missing pieces leave no stray separators; e.g.
    // year "2019", no detail and a genre line of "Drama" give "2019 · Drama".
    val subtitle = listOf(
        show.year,
        detail?.rated.orEmpty(),
        genreLine(show.genres, isKids),
    ).filter { it.isNotEmpty() }.joinToString(" · ")

    // A null detail yields empty strings rather than null for both images.
    val backdrop = detail?.backdrop.orEmpty()
    val logo = detail?.logo.orEmpty()

    // The scroll offset is passed as a lambda, so it is read only when DetailHeader invokes it and
    // not while this item composes.
    DetailHeader(
        show.title,
        subtitle,
        show.poster,
        backdrop,
        logo,
        onBack,
        { listState.firstVisibleItemScrollOffset.toFloat() },
        !isKids,
        ready,
    ) {
        // The overflow menu is hidden in kids mode and while offline.
        if (!isKids && !offline.value) {
            Box {
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.background(Color(0x66000000), CircleShape)) {
                    DetailScreenLabels.moreIconWhite()
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("Mark watched") }, onClick = ToggleWatchedAction(show, showMenu))
                    DropdownMenuItem(text = { Text("Mark unwatched") }, onClick = {
                        menuOpen = false
                        BeamStore.setShowWatched(show, false)
                    })
                    // Download is offered only for a non-empty episode list and queues the chosen season of that
                    // list; the season in the label comes from season, not from the episodes.
                    if (!eps.isNullOrEmpty()) {
                        DropdownMenuItem(text = { Text(if (season == 0) "Download Specials" else "Download Season $season") },
                            onClick = SeasonDownloadAction(season, showMenu, show, eps, startDownload))
                    }
                }
            }
        }
    }
}
