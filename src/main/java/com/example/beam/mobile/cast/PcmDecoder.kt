/*
 * A compressed-audio decoder driven by polling: feed moves one sample from a Demux in, and drain
 * hands one block of decoded PCM out. CodecPcm does this with the phone's MediaCodec, FfmpegPcm with
 * the FFmpeg decoder.
 */
package com.example.beam.mobile.cast

import java.io.Closeable
import java.nio.ByteBuffer

/** Decodes one audio track to PCM blocks. */
interface PcmDecoder : Closeable {
    /** Queues the demuxer's current sample, or the end of input when [end] is set or none is left. */
    fun feed(demux: Demux, end: Boolean): Fed

    /** The next decoded block, or null when none is ready yet. */
    fun drain(): PcmBlock?
}

/** What one feed did: queued a sample, found no free input buffer, or queued the end. */
enum class Fed { SAMPLE, NO_ROOM, END }

/**
 * One block of decoded PCM: [data] (null when the block carries none), the time of its first sample,
 * its channel count, whether it is float or 16-bit, its rate, whether it ends the stream, and
 * [release], which hands the decoder's buffer back and must run once the block is used.
 */
class PcmBlock(
    @JvmField val data: ByteBuffer?,
    @JvmField val timeUs: Long,
    @JvmField val channels: Int,
    @JvmField val isFloat: Boolean,
    @JvmField val rate: Int,
    @JvmField val end: Boolean,
    @JvmField val release: () -> Unit,
)
