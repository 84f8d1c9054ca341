/*
 * Bundles a show, an episode queue and a start position into a no-argument callable that hands
 * them to PlayActions.episodes.
 */
package com.example.beam.mobile.ui

import android.content.Context

import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show

internal class PlayEpisodesAction(
    private val ctx: Context,
    private val show: Show,
    private val queue: List<Episode>,
    private val startIndex: Int,
) : () -> Unit {
    override fun invoke() {
        PlayActions.episodes(ctx, show, queue, startIndex)
    }
}
