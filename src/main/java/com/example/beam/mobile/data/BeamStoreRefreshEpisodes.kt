/*
 * Passes the key straight to BeamStore.loadEpisodes.
 */
package com.example.beam.mobile.data

/** Reloads the episodes for key [k] through BeamStore. */
internal suspend fun refreshEpisodes(k: String) {
    BeamStore.loadEpisodes(k)
}
