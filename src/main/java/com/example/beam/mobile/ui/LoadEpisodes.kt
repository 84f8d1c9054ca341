/*
 * Suspends while BeamStore loads the episodes for key, adding nothing else.
 */
package com.example.beam.mobile.ui

import com.example.beam.mobile.data.BeamStore

suspend fun loadEpisodes(key: String) {
    BeamStore.loadEpisodes(key)
}
