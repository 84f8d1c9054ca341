/*
 * Copies each TV progress report into its cast and the shared now state, then saves, skipping
 * reports from a replaced cast or with no position.
 * Past 90% of the file the title counts as watched: the save is forced and the cast ends,
 * stopping the receiver.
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
        // Positions of zero or less are skipped, so a receiver still starting doesn't
        // overwrite a resume point.
        if (CastManager.active !== active || progressMs <= 0) return
        active.posMs = progressMs
        // A zero or negative duration keeps the previous value, and that value is then published.
        if (durationMs > 0) active.durMs = durationMs
        CastManager.now.update {
            it?.copy(posMs = progressMs, durMs = active.durMs)
        }
        val total = (active.plan?.probe?.durationUs ?: 0) / 1000
        // Watched means past 90% of the probe duration: for 3,600,000 ms, past 3,240,000.
        // That also forces a save and ends the session, stopping the receiver.
        val watched = total > 0 && progressMs > total * 9 / 10
        CastManager.save(active, force = watched)
        if (watched) CastManager.finish(active, finished = true, stopRemote = true)
    }
}
