/*
 * Decodes compressed audio samples pulled from a Demux into 16-bit PCM blocks through the FFmpeg
 * decoder. feed reads one sample into the shared scratch buffer, copies it into a decoder input
 * buffer and only then advances the demuxer. drain hands back one decoded buffer together with the
 * channel count and rate to use for it. Callers alternate feed and drain until drain returns the
 * end-of-stream block, and then call close.
 */
package com.example.beam.mobile.cast

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.ffmpeg.BeamFfmpeg
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Audio decoder backed by the bundled FFmpeg extension. It decodes to 16-bit PCM; channel count and sample
 * rate come from the decoder when it reports them, else from the track.
 */
class FfmpegPcm(private val track: Track, private val log: Boolean) : PcmDecoder {
    private val decoder = run {
        val format = Format.Builder()
            .setSampleMimeType(MimeTypes.normalizeMimeType(track.mime))
            .setSampleRate(track.sampleRate)
            .setChannelCount(track.channels)
            .setInitializationData(listOf(
                track.bytes("csd-0"), track.bytes("csd-1"), track.bytes("csd-2")).filterNotNull())
            .build()
        BeamFfmpeg.create(format, 65536)
    }
    /**
     * Reused for every sample and replaced by a larger buffer when grabSample finds a sample that
     * does not fit.
     */
    private var scratch = ByteBuffer.allocateDirect(1048576)
    private var logged = false

    override fun feed(demux: Demux, endOfStream: Boolean): Fed {
        val input = decoder.dequeueInputBuffer() ?: return Fed.NO_ROOM
        // A forced end of stream skips the read, and a negative read result is treated the same
        // way.
        val size = if (endOfStream) -1 else grabSample(demux)
        if (size < 0) { input.addFlag(C.BUFFER_FLAG_END_OF_STREAM); decoder.queueInputBuffer(input); return Fed.END }
        input.ensureSpaceForWrite(size)
        input.data!!.put(scratch)
        input.flip()
        input.timeUs = demux.sampleTime
        decoder.queueInputBuffer(input)
        // The demuxer moves on only after the sample is queued, so a NO_ROOM return never loses a
        // sample.
        demux.advance()
        return Fed.SAMPLE
    }

    override fun drain(): PcmBlock? {
        val output = decoder.dequeueOutputBuffer() ?: return null
        // The end-of-stream block carries no data but still gets the release callback, so the
        // caller must still return the buffer.
        if (output.isEndOfStream) return PcmBlock(null, 0L, 0, false, 0, true, output::release)
        val channels = BeamFfmpeg.channelCount(decoder).takeIf { it > 0 } ?: track.channels
        val rate = BeamFfmpeg.sampleRate(decoder).takeIf { it > 0 } ?: track.sampleRate
        // A skipped buffer yields null PCM but keeps its timestamp and release callback.
        val pcm = if (output.shouldBeSkipped) null
            else output.data?.order(ByteOrder.nativeOrder())
        if (log && !logged && pcm != null) {
            logged = true
            CastLog.i("audio decoder FFmpeg: $channels ch, $rate Hz, 16-bit")
        }
        return PcmBlock(pcm, output.timeUs, channels, false, rate, false, output::release)
    }

    override fun close() { runCatching { decoder.release() } }

    /**
     * Grows the buffer by four each time the read throws: 1 MiB to 4 MiB to 16 MiB, after which
     * the exception propagates.
     */
    private fun grabSample(demux: Demux): Int = buildList {
        // a sample can exceed the scratch buffer: grow the scratch to fit rather than dropping audio
        while (true) {
            scratch.clear()
            try { add(demux.read(scratch)); break }
            catch (e: IllegalArgumentException) {
                if (scratch.capacity() >= 1 shl 24) throw e   // stop growing at 16 MiB
                scratch = ByteBuffer.allocateDirect(scratch.capacity() * 4)
            }
        }
    }[0]
}
