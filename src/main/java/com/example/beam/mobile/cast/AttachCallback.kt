/*
 * Turns Cast error and status callbacks for one cast into log lines and CastManager phase changes.
 * onMediaError only records and logs the TV's error text. onStatusUpdated logs state changes and
 * maps the player state to a phase. On idle it either finishes the cast or starts one delayed
 * error check. The error check later adds the text kept in tvError to the failure reason.
 * An "err" code in the loading item's custom data fails the cast at once with the message it picks.
 */
package com.example.beam.mobile.cast

import com.example.beam.mobile.cast.CastManager.Active
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlinx.coroutines.launch

class AttachCallback(
    private val active: Active,
    private val client: RemoteMediaClient,
) : RemoteMediaClient.Callback() {

    override fun onMediaError(error: MediaError) {
        // The TV's numbers mean nothing to whoever reads the log. Name the
        // detailed code, and keep the code itself so the rest can be looked up.
        val name = when (error.detailedErrorCode) {
            102 -> "MEDIA_DECODE"
            103 -> "MEDIA_NETWORK"
            104 -> "MEDIA_SRC_NOT_SUPPORTED"
            301 -> "SEGMENT_NETWORK"
            311 -> "HLS_NETWORK_MASTER_PLAYLIST"
            312 -> "HLS_NETWORK_PLAYLIST"
            315 -> "HLS_NETWORK_INVALID_SEGMENT"
            316 -> "HLS_SEGMENT_PARSING"
            411 -> "HLS_MANIFEST_MASTER"
            412 -> "HLS_MANIFEST_PLAYLIST"
            110 -> "SOURCE_BUFFER_FAILURE"
            400 -> "MANIFEST_UNKNOWN"
            500 -> "SEGMENT_UNKNOWN"
            300 -> "NETWORK_UNKNOWN"
            101 -> "MEDIA_ABORTED"
            906 -> "MEDIA_ERROR_MESSAGE"
            905 -> "LOAD_FAILED"
            904 -> "LOAD_INTERRUPTED"
            900 -> "APP"
            100 -> "MEDIA_UNKNOWN"
            999 -> "GENERIC"
            else -> null
        }?.let { " · $it" } ?: ""
        // A null or blank reason is dropped, so no empty separator is left behind.
        val reason = error.reason?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
        // For example, detailed code 104 with reason "bad" gives "error 104 ·
        // MEDIA_SRC_NOT_SUPPORTED · bad", an unlisted code gives just "error N", and a null code
        // prints "?".
        val found = "error ${error.detailedErrorCode ?: "?"}$name$reason"

        // Kept for the failure message.
        active.tvError = found
        CastLog.w("TV reported $found (type ${error.type})")
    }

    override fun onStatusUpdated() {
        // Status from a cast that has since been replaced is ignored.
        if (CastManager.active !== active) return
        // Log only when the state actually changes.
        val state = "player ${client.playerState}, idle reason ${client.idleReason}"
        if (state != active.lastState) {
            active.lastState = state
            val name = when (client.playerState) {
                MediaStatus.PLAYER_STATE_PLAYING -> "playing"
                MediaStatus.PLAYER_STATE_PAUSED -> "paused"
                MediaStatus.PLAYER_STATE_BUFFERING -> "buffering"
                MediaStatus.PLAYER_STATE_IDLE -> "idle"
                MediaStatus.PLAYER_STATE_LOADING -> "loading"
                else -> "state ${client.playerState}"
            }
            val why = if (client.playerState == MediaStatus.PLAYER_STATE_IDLE) {
                " (" + when (client.idleReason) {
                    MediaStatus.IDLE_REASON_CANCELED -> "cancelled"
                    MediaStatus.IDLE_REASON_ERROR -> "error"
                    MediaStatus.IDLE_REASON_FINISHED -> "finished"
                    MediaStatus.IDLE_REASON_INTERRUPTED -> "interrupted"
                    else -> "none"
                } + ")"
            } else ""
            CastLog.i("TV status: $name$why")
        }
        when (client.playerState) {
            MediaStatus.PLAYER_STATE_PLAYING -> {
                // Once played is set, a later cancel finishes the cast and the error check no
                // longer retries with conversion.
                active.played = true
                // Converted audio played, so this device is remembered as one
                // that needs Dolby converted.
                // The device id goes into CastManager.noDolby only when this attempt is the
                // converted-audio retry.
                if (active.forceAudio) CastManager.noDolby.add(active.device.id)
                CastManager.setPhase(CastPhase.PLAYING)
            }
            MediaStatus.PLAYER_STATE_PAUSED -> {
                CastManager.setPhase(CastPhase.PAUSED)
            }
            MediaStatus.PLAYER_STATE_BUFFERING -> CastManager.setPhase(CastPhase.BUFFERING)
            MediaStatus.PLAYER_STATE_IDLE -> when (client.idleReason) {
                MediaStatus.IDLE_REASON_FINISHED ->
                    // The TV reached the end of the file.
                    CastManager.finish(active, true, true, false)
                // A cancel ends the cast only after playback has started; before that it does
                // nothing here.
                MediaStatus.IDLE_REASON_CANCELED ->
                    if (active.played) CastManager.finish(active, false, false, false)
                MediaStatus.IDLE_REASON_ERROR -> {
                    // Load errors arrive here, not through the load result. An "err" code in the
                    // item's custom data picks the message, and a missing or unreadable one counts as
                    // 0.
                    val status = client.mediaStatus
                    val code = runCatching { status?.getQueueItemById(status.loadingItemId)?.customData?.optInt("err", 0) }.getOrNull() ?: 0
                    val why = when (code) {
                        1 -> "Couldn't open this file."
                        2 -> "${active.device.name} can't play this video. Turn on Convert video in Settings → Casting."
                        3 -> "${active.device.name} can't play this format."
                        else -> null
                    }
                    if (why != null) return CastManager.fail(active, why)
                    // The TV stopped with an error: retry or fail once it settles.
                    CastManager.app?.takeIf { !active.erroring }?.let {
                        active.erroring = true
                        CastManager.scope.launch { castErrorCheck(it, active) }
                    }
                }
            }
        }
    }

    override fun onMetadataUpdated() {
        onStatusUpdated()
    }
}
