/*
 * Decides, after a TV error, whether to restart the cast with audio or video conversion or to fail
 * it with a reason shown to the user. Each conversion is tried at most once per cast, and only
 * before anything has played. Audio is chosen first when both apply.
 */
package com.example.beam.mobile.cast

import android.content.Context
import com.example.beam.mobile.cast.CastManager.Active

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * After the TV reports an error, either retry the cast with a conversion
 * turned on, or fail with a reason.
 */
suspend fun castErrorCheck(ctx: Context, active: Active) {
    // Give the TV a moment before deciding.
    delay(700)
    // Cleared only after the wait, so errors reported during the delay start no second check.
    active.erroring = false
    if (CastManager.active !== active) return

    val plan = active.plan
    // HEVC video sent to the TV unconverted.
    val videoRefused = plan?.vMode == VMode.PASS && plan.video.mime == "video/hevc"
    // Dolby audio sent to the TV unconverted.
    val dolby = plan?.audio?.takeIf {
        plan.aMode == AMode.PASS &&
            (it.mime == "audio/ac3" || it.mime == "audio/eac3" || it.mime == "audio/eac3-joc")
    }
    // Retry once per cause.
    val fixAudio = !active.forceAudio && plan != null && dolby != null &&
        CastManager.convertAudio.value && canConvert(dolby)
    val fixVideo = !active.forceVideo && videoRefused && CastManager.convertVideo.value

    // When both causes apply, only audio is converted this time; if the retry errors again, video
    // can still be turned on, because forceAudio now blocks a second audio attempt.
    if (!active.played && (fixAudio || fixVideo)) {
        if (fixAudio) {
            active.forceAudio = true
            CastLog.i("retrying with the ${dolby?.label} audio converted to AAC")
        } else {
            active.forceVideo = true
            CastLog.i("retrying with the video converted to H.264")
        }
        active.tvError = null
        // The old session is detached and the phase reset to preparing before the retry job starts
        // on the same Active.
        CastManager.detach(active)
        CastManager.now.update { it?.copy(phase = CastPhase.PREPARING) }
        active.job = CastManager.scope.launch { retryCast(ctx, active) }
        return
    }

    // Name the setting that would help, where one would.
    val deviceName = active.device.name
    val passedDolby = dolby?.takeIf { plan?.aMode == AMode.PASS }
    // The TV's own error, if it gave one.
    val found = active.tvError?.let { " ($it)" } ?: ""
    // The branches are checked in order: with Convert audio off, the user is pointed to that
    // setting; with it on but the audio not convertible, that is said. Once anything has played,
    // the generic message with the TV's error is used.
    val reason = when {
        !active.played && passedDolby != null && !CastManager.convertAudio.value ->
            "$deviceName can't play this file's ${passedDolby.label} audio. Turn on " +
                "Convert audio in Settings → Casting."
        !active.played && passedDolby != null && !canConvert(passedDolby) ->
            "$deviceName can't play this file's ${passedDolby.label} audio, and this " +
                "phone can't convert it."
        !active.played && videoRefused && !CastManager.convertVideo.value ->
            "$deviceName couldn't play this file's H.265 video. Turn on Convert " +
                "video in Settings → Casting."
        else -> "$deviceName couldn't play this file$found."
    }
    CastManager.fail(active, reason)
}
