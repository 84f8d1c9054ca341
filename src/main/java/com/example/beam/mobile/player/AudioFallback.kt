/*
 * Loads the remembered FFmpeg formats and a channel limit for the current output devices, then
 * builds a downmix processor whose lambda reads channelLimit at call time.
 */
package com.example.beam.mobile.player

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import java.util.Collections

/** Holds remembered audio fallback state: the formats that are handled through
 *  FFmpeg and the largest channel count to use for the current set of output
 *  devices. Both are read from shared preferences; the channel limit is keyed
 *  by a hash of the output device topology. */
class AudioFallback(context: Context) {
    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "audio_fallback", Context.MODE_PRIVATE,
    )
    /**
     * Copied into a synchronized set so threads can add and read formats concurrently.
     */
    val ffmpegFormats: MutableSet<String> = Collections.synchronizedSet(
        prefs.getStringSet("ffmpeg_formats", null)?.toHashSet() ?: hashSetOf(),
    )
    /**
     * Sorted type:name pairs make the key independent of device order, and any exception yields
     * channel_limit_default.
     */
    val limitKey =
        "channel_limit_" + runCatching {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .map { "${it.type}:${it.productName}" }
                .sorted()
                .joinToString("|")
                .hashCode()
                .toString(16)
        }.getOrDefault("default")
    /**
     * Defaults to 8 for an unseen device set, and is volatile so the downmix lambda sees writes
     * from other threads.
     */
    @Volatile
    var channelLimit: Int = prefs.getInt(limitKey, 8)
    var outputRetried = false

    // Downmixes to the currently remembered channel limit.
    val downmix: DownmixAudioProcessor = DownmixAudioProcessor { channelLimit }
}
