/*
 * Collects a file's tracks through Android's MediaExtractor and, for Matroska files, replaces the
 * audio tracks with those read by the Media3 path. probe is the entry point, and it uses
 * hasDecoder and ffmpegDecodes to label each audio track in the log. The codec list is built
 * lazily on first use and reused after that.
 */
package com.example.beam.mobile.cast

import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat

import androidx.media3.decoder.ffmpeg.BeamFfmpeg

import java.io.File

/** Reads a media file's video track, audio tracks and duration. */
object Prober {
    private val codecs by lazy { MediaCodecList(MediaCodecList.REGULAR_CODECS) }

    fun ffmpegDecodes(t: Track): Boolean {
        val mime = t.mime
        // Only audio MIME types count, and any exception from the check counts as unsupported.
        return mime.startsWith("audio/") && runCatching { BeamFfmpeg.supports(mime) }.getOrDefault(false)
    }

    @JvmStatic
    fun hasDecoder(t: Track): Boolean {
        val mime = t.mime
        return runCatching {
            // Zero or unknown values are raised to minimums before lookup, so a sample rate of 0
            // is looked up as 8000 Hz and a 0×0 video as 16×16.
            val format = if (mime.startsWith("audio/")) {
                MediaFormat.createAudioFormat(
                    // JOC streams are looked up as plain E-AC-3.
                    if (mime == "audio/eac3-joc") "audio/eac3" else mime,
                    t.sampleRate.coerceAtLeast(8000),
                    t.channels.coerceAtLeast(1),
                )
            } else {
                MediaFormat.createVideoFormat(mime, t.width.coerceAtLeast(16), t.height.coerceAtLeast(16))
            }
            // Any exception, including one from building the format, reports no decoder.
            codecs.findDecoderForFormat(format) != null
        }.getOrDefault(false)
    }

    fun probe(file: File): Probe? {
        val audio = ArrayList<Track>()
        var video: Track? = null
        var durationUs = 0L
        MediaExtractor().run {
            try {
                setDataSource(file.path)
                for (i in 0 until trackCount) {
                    val fmt = getTrackFormat(i)
                    // Tracks without a MIME type are skipped.
                    val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                    val t = Track(i, mime, fmt, false)
                    // Duration is the largest readDuration() value across tracks, or 0 if there is none.
                    t.readDuration()?.let { durationUs = maxOf(durationUs, it) }
                    // Only the first video track is kept, but every audio track is.
                    if (mime.startsWith("video/") && video == null) video = t
                    else if (mime.startsWith("audio/")) audio += t
                }
            } catch (e: Exception) {
                // A failed open is logged rather than thrown. Tracks read before the failure are
                // kept, and the Matroska path below can still supply audio.
                CastLog.w("Android's reader couldn't open the file", e)
            } finally {
                runCatching { release() }
            }
        }
        // For Matroska files, the audio tracks Media3's reader finds replace Android's.
        val mkv = if (file.extension.lowercase() in setOf("mkv", "mka", "webm"))
            runCatching { audioTracks(file) }
                .onFailure { CastLog.w("Media3's MKV reader couldn't read the tracks", it) }
                .getOrNull()?.takeIf { it.isNotEmpty() }
            else null
        if (mkv != null) {
            audio.clear()
            audio += mkv
        }
        // null means neither reader found a video or audio track.
        if (video == null && audio.isEmpty()) return null
        val lines = buildList {
            video?.let { add("video ${it.label} ${it.width}x${it.height}") }
            for (t in audio) {
                // A phone decoder is named ahead of FFmpeg in the label.
                val decoder = if (hasDecoder(t)) "phone" else if (ffmpegDecodes(t)) "FFmpeg" else "none"
                add("audio ${t.label} ${t.channels} ch ${t.sampleRate} Hz (decoder: $decoder)")
            }
        }
        CastLog.i("tracks (audio via ${if (mkv != null) "Media3" else "Android"}): " +
            lines.joinToString("; "))
        return Probe(file, durationUs, video, audio)
    }
}
