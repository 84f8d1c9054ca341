/*
 * Copies each TV progress report into its cast and the shared now state, then saves, skipping
 * reports from a replaced cast or with no position.
 */
package com.example.beam.mobile.cast

import com.example.beam.mobile.cast.CastManager.Active
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlinx.coroutines.flow.update

/**
 * Keeps the cast's position and duration in step with the progress the TV
 * reports, and saves it.
 */
class CastProgressListener(
    private val active: Active,
) : RemoteMediaClient.ProgressListener {

    override fun onProgressUpdated(progressMs: Long, durationMs: Long) {
        if (CastManager.active !== active || progressMs <= 0) return
        active.posMs = progressMs
        // A zero or negative duration keeps the previous value, and that value is then published.
        if (durationMs > 0) active.durMs = durationMs
        CastManager.now.update {
            it?.copy(posMs = progressMs, durMs = active.durMs)
        }
        CastManager.save(active, force = false)
    }
}
