/*
 * Runs one of two store actions for a stored movie. Adapter 0 sends it to the TV by key and title,
 * and any other value flips its watched state.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.Movie

private class MovieActionsClick(
    private val movie: Movie,
    private val adapter: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (adapter) {
            0 -> BeamStore.playOnTv(movie.key, movie.title)
            else -> BeamStore.setWatched(movie.key, !movie.watched)
        }
    }
}
