/*
 * Stores the chosen genre id in movieGenreRequest, then calls onMovies.
 */
package com.example.beam.mobile.ui

internal class MovieGenreSelector(
    private val onMovies: () -> Unit
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        movieGenreRequest.value = Integer.valueOf(id)
        onMovies()
    }
}
