/*
 * Hands off to BeamStore.refreshStatus; nothing else happens here.
 */
package com.example.beam.mobile.data

/** Reloads the status through BeamStore. */
internal suspend fun refreshStatus() {
    BeamStore.refreshStatus()
}
