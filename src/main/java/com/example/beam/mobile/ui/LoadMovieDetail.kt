/*
 * Loads a movie's detail from the store by key, always passing false as the second argument.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.BeamStore

internal suspend fun loadMovieDetail(key: String) {
    BeamStore.loadDetail(key, false)
}
