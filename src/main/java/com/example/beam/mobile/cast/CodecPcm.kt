/*
 * Wraps an Android MediaCodec audio decoder in a non-blocking loop. feed moves one compressed
 * sample from a Demux into an input buffer, and drain returns one decoded output buffer as a
 * PcmBlock. Both calls use zero timeouts, so the caller polls them in turn. Channel count, rate
 * and the float flag are mutable state that drain updates and copies into each block. A returned
 * block keeps its codec output slot until its release lambda runs.
 */
package com.example.beam.mobile.cast

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteOrder

/**
 * PCM-producing decoder backed by [MediaCodec].
 *
 * Channel count, sample rate and float output are read back from
 * [MediaCodec.getOutputFormat] whenever [MediaCodec.INFO_OUTPUT_FORMAT_CHANGED]
 * fires.
 */
class CodecPcm(
    track: Track,
    private val log: Boolean,
) : PcmDecoder {

    /**
     * eac3-joc is mapped to eac3 here and again in init, so the two mappings must stay in step.
     */
    private val codec: MediaCodec = MediaCodec.createDecoderByType(
        if (track.mime == "audio/eac3-joc") "audio/eac3" else track.mime,
    )
    private val info = MediaCodec.BufferInfo()

    var channels = track.channels.coerceAtLeast(1)
    var rate = track.sampleRate
    /** Output is float PCM (pcm-encoding 4). */
    var isFloat = false

    init {
        try {
            // eac3-joc is configured as plain eac3.
            val mime = if (track.mime == "audio/eac3-joc") MediaFormat.MIMETYPE_AUDIO_EAC3 else track.mime
            val fmt = if (mime == track.mime) {
                track.format
            } else {
                // A rebuilt format floors the sample rate at 8000 and channels at 1, so a track
                // reporting 0 Hz is configured at 8000 Hz.
                MediaFormat.createAudioFormat(mime, track.sampleRate.coerceAtLeast(8000), track.channels.coerceAtLeast(1))
            }
            codec.configure(fmt, null, null, 0)
            codec.start()
        } catch (e: Exception) {
            // The codec is released before rethrowing because a failed constructor leaves no
            // object whose close could release it.
            codec.release()
            throw e
        }
    }

    override fun close() {
        // Each call is wrapped separately so release still runs if stop throws.
        runCatching { codec.stop() }
        runCatching { codec.release() }
    }

    override fun drain(): PcmBlock? {
        var index = codec.dequeueOutputBuffer(info, 0)
        // Format changes can arrive back to back, so this loops until it gets a buffer index or
        // another negative status.
        while (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            val out = codec.outputFormat
            if (out.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            if (out.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            isFloat = out.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                out.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
            if (log) CastLog.i("audio decoder ${codec.name}: $channels ch, $rate Hz, ${if (isFloat) "float" else "16-bit"}")
            index = codec.dequeueOutputBuffer(info, 0)
        }
        if (index < 0) return null
        // Codec-config and empty buffers carry no PCM.
        val buf = codec.getOutputBuffer(index)?.takeIf {
            // Such buffers still produce a block with null data, so the caller can see eos and
            // must still call release.
            info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
        }
        buf?.let {
            it.position(info.offset)
            it.limit(info.offset + info.size)
            it.order(ByteOrder.nativeOrder())
        }
        val slot = index
        return PcmBlock(
            data = buf,
            timeUs = info.presentationTimeUs,
            channels = channels,
            isFloat = isFloat,
            rate = rate,
            end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0,
            release = { codec.releaseOutputBuffer(slot, false) },
        )
    }

    override fun feed(demux: Demux, endOfInput: Boolean): Fed {
        val index = codec.dequeueInputBuffer(0)
        if (index < 0) return Fed.NO_ROOM
        if (endOfInput) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return Fed.END
        }
        val buf = codec.getInputBuffer(index)!!
        val n = demux.read(buf)
        // A negative read means the demuxer is exhausted, so the buffer already dequeued carries
        // the end-of-stream flag instead.
        if (n < 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return Fed.END
        }
        val pts = demux.sampleTime
        codec.queueInputBuffer(index, 0, n, pts, 0)
        // The demuxer advances only after sampleTime has been read for the queued sample.
        demux.advance()
        return Fed.SAMPLE
    }
}
