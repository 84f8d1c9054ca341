/*
 * Wraps playing one episode on the TV as a no-argument callable, sending the episode key and a
 * title built from the show.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Episode
import com.example.beam.mobile.data.Show

internal class PlayOnTvAction(
    private val episode: Episode,
    private val show: Show,
) : () -> Unit {
    override fun invoke() {
        BeamStore.playOnTv(episode.key, tvTitle(show.title, episode))
    }
}
