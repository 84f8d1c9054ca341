/*
 * Decides whether tapping a show starts episode playback or opens its detail, using the show's
 * cached or freshly loaded episodes.
 */
package com.example.beam.mobile.ui

import android.content.Context
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show

/** Start playing [show] at its first unwatched episode, else open its detail. */
suspend fun playShow(show: Show, ctx: Context, onShow: (String) -> Unit) {
    val eps = BeamStore.episodes.value[show.key] ?: BeamStore.loadEpisodes(show.key)
    // A null list or a fully watched one gives -1, so the key goes to onShow.
    val idx = eps?.indexOfFirst { !it.watched } ?: -1
    if (eps != null && idx >= 0) PlayActions.episodes(ctx, show, eps, idx)
    else onShow(show.key)
}
