/*
 * Stores the chosen genre id in movieGenreRequest, then calls onMovies.
 */
package com.example.beam.mobile.ui

import kotlinx.coroutines.flow.MutableStateFlow

// Genre id requested for the Movies grid; -1 when there is no pending request.
val movieGenreRequest = MutableStateFlow(-1)

internal class MovieGenreSelector(
    private val onMovies: () -> Unit
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        movieGenreRequest.value = id
        onMovies()
    }
}
