/*
 * One track of a media file read sample by sample: the time and flags of the current sample, its
 * bytes, and moves forward or to a time. MkvReader does this through Media3's Matroska reader, and
 * PlatformDemux through Android's MediaExtractor.
 */
package com.example.beam.mobile.cast

import android.media.MediaExtractor
import java.io.Closeable
import java.nio.ByteBuffer

/** A pull source of one track's samples. */
interface Demux : Closeable {
    /** The current sample's time in µs, or -1 when no sample is left. */
    val sampleTime: Long

    /** The current sample's flags; the sync bit is MediaExtractor.SAMPLE_FLAG_SYNC. */
    val sampleFlags: Int

    /**
     * Copies the current sample into [buf] at its position and returns its size, or -1 at the end.
     * Afterwards the buffer spans the sample. Throws IllegalArgumentException when it doesn't fit.
     */
    fun read(buf: ByteBuffer): Int

    /** Moves to the next sample; false when there is none. */
    fun advance(): Boolean

    /** Moves to the sync sample at or before [us]. */
    fun seekTo(us: Long)
}

/** Track [track] of the file at [path], read through Android's MediaExtractor. */
class PlatformDemux(path: String, track: Int) : Demux {
    private val ex = MediaExtractor().apply {
        setDataSource(path)
        selectTrack(track)
    }

    override val sampleTime: Long get() = ex.sampleTime
    override val sampleFlags: Int get() = ex.sampleFlags

    override fun read(buf: ByteBuffer): Int {
        val start = buf.position()
        val n = ex.readSampleData(buf, start)
        if (n >= 0) {
            buf.limit(start + n)
            buf.position(start)
        }
        return n
    }

    override fun advance(): Boolean = ex.advance()

    override fun seekTo(us: Long) = ex.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

    override fun close() = ex.release()
}
