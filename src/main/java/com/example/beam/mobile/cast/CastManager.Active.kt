/*
 * Holds the changing state of one cast, shared by the progress listener, the status callback, the
 * error check and the retry. Each of these compares its instance by identity against
 * CastManager.active, so events from a cast that is no longer current are dropped.
 */
package com.example.beam.mobile.cast

import com.example.beam.mobile.data.Download
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlinx.coroutines.Job

/** Everything we hold on to for one live cast. */
class Active(
    val download: Download,
    val device: CastDeviceItem,
) {
    var session: CastSession? = null
    var client: RemoteMediaClient? = null
    var callback: RemoteMediaClient.Callback? = null
    var progress: CastProgressListener? = null

    var token: String? = null

    var plan: CastPlan? = null

    /**
     * Set once the TV reports playing; it blocks the conversion retry and lets a cancel finish the
     * cast.
     */
    var played = false

    /** How far through, in ms. */
    var posMs: Long = 0

    /** How long the file is, in ms. */
    var durMs: Long = 0

    var lastSave: Long = 0

    /** Set when the cast is retried with the audio converted to AAC. */
    var forceAudio = false

    /** Set when the cast is retried with the video converted to H.264. */
    var forceVideo = false

    var renderer: Renderer? = null

    /** True while a TV error is being handled, so errors don't race. */
    var erroring = false

    /** The last error the TV reported. */
    var tvError: String? = null

    /** Last player state logged, so only changes are logged. */
    var lastState = ""

    var poll: Job? = null

    var job: Job? = null

    var finishedSent = false
}
