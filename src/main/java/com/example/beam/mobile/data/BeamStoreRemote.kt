/*
 * Sends a remote action and then re-reads TV status after a fixed 350 ms pause; a stop that was
 * sent also records its time and clears playing and starting.
 */
package com.example.beam.mobile.data

import android.os.SystemClock
import kotlinx.coroutines.delay

// The screen's remote buttons: send the action, then re-read the status
// whether it worked or not.
internal suspend fun BeamStore.remote(action: String, ms: Long?) {
    val sent = transport(action, ms)
    if (sent && action == "stop") {
        stoppedAt = SystemClock.elapsedRealtime()
        tvPlaying.value = null
        tvStarting.value = null
    }
    delay(350)
    refreshStatus()
}
