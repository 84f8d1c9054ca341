/*
 * Turns a Matroska file into a pull-style sample source: the Media3 extractor pushes header data
 * and samples into per-track outputs, and the wanted track's samples wait in a queue until a
 * caller takes them. Every accessor first calls head(), which runs the extractor only until one
 * sample sits at the front of the queue. The extractor, the open stream, the queue and each
 * output's partial buffer are shared state, so seekTo resets all of them together before the
 * extractor reads again.
 */
package com.example.beam.mobile.cast

import android.media.MediaCodec

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.SubtitleParser

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer

import kotlin.collections.ArrayDeque
import kotlin.math.max

/**
 * Reads MKV/WebM one block at a time via Media3's [MatroskaExtractor], straight from the file.
 *
 * The extractor's sample plumbing is a push model: it calls input.read and hands the bytes,
 * parsed, to the TrackOutputs it created while reading the header. Only the track at index
 * [want] keeps its samples, queued in memory and handed out through [read] and [advance];
 * the other tracks' sample data is read but discarded. A [seekTo] reopens the file at the
 * seek point the extractor's [SeekMap] gives.
 */
class MkvReader(path: String, private val want: Int) : Demux {

    private val file = File(path)
    private val length = file.length()
    private val extractor = MatroskaExtractor(SubtitleParser.Factory.UNSUPPORTED, 2)
    private val holder = PositionHolder()
    private lateinit var input: DefaultExtractorInput
    private var stream: FileInputStream? = null
    /**
     * Keyed by the extractor's track id. Each output's index is the map size when the output was
     * first requested, so [want] counts tracks from 0 in the order the extractor asks for them,
     * not by container track number.
     */
    internal val outputs = LinkedHashMap<Int, Out>()
    private var seekMap: SeekMap? = null
    /**
     * Set by endTracks; the pump in init stops on it.
     */
    private var tracksEnded = false
    /**
     * Once true, pump returns false without touching the extractor; only seekTo clears it.
     */
    private var ended = false

    private class Sample(val flags: Int, val timeUs: Long, val data: ByteArray)

    private val queue = ArrayDeque<Sample>()
    /**
     * Receives other tracks' bytes, which are never used; its size caps each such read.
     */
    private val scratch = ByteArray(64 * 1024)

    init {
        extractor.init(object : ExtractorOutput {
            // getOrPut returns the existing output if an id is requested twice, so indices stay
            // stable.
            override fun track(id: Int, type: Int): TrackOutput =
                outputs.getOrPut(id) { Out(outputs.size) }
            override fun endTracks() { tracksEnded = true }
            override fun seekMap(map: SeekMap) { seekMap = map }
        })
        /**
         * Reading starts at byte 0 so the extractor sees the header first.
         */
        openAt(0)
        // The header comes before any sample, so tracks are known by the time this returns.
        pump { tracksEnded }
    }

    internal inner class Out(val index: Int) : TrackOutput {
        var format: Format? = null

        // Sample payloads accumulate here only for the wanted track; the [want] check guards
        // every write, so other tracks don't allocate. Bytes gather across [sampleData] calls
        // until [sampleMetadata] marks where a sample ends.
        private var pending = ByteArray(if (index == want) 64 * 1024 else 0)
        /**
         * Count of valid bytes at the front of pending; seekTo sets it to 0 to drop a
         * half-gathered sample.
         */
        var size = 0

        override fun format(format: Format) {
            this.format = format
        }

        override fun sampleData(
            input: DataReader,
            length: Int,
            allowEndOfInput: Boolean,
            sampleDataPart: Int,
        ): Int {
            val mine = index == want
            // Growth example: a 64 KiB buffer holding 60 KiB with 10 KiB arriving grows to max(70
            // KiB, 128 KiB) = 128 KiB, so repeated overruns double the buffer rather than grow it
            // byte by byte.
            if (mine && size + length > pending.size) {
                pending = pending.copyOf(max(size + length, pending.size * 2))
            }
            // Other tracks read at most 64 KiB per call; returning the shorter count makes the
            // extractor call again for the rest.
            val n = if (mine) input.read(pending, size, length)
                    else input.read(scratch, 0, minOf(length, scratch.size))
            if (n == C.RESULT_END_OF_INPUT) {
                // Throws EOFException unless the extractor allows the end here; pump catches it
                // and ends the stream.
                if (!allowEndOfInput) throw EOFException()
                return C.RESULT_END_OF_INPUT
            }
            if (mine) size += n
            return n
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            // Other tracks' bytes are skipped in the array without being copied.
            if (index != want) {
                data.skipBytes(length)
                return
            }
            if (size + length > pending.size) {
                pending = pending.copyOf(max(size + length, pending.size * 2))
            }
            data.readBytes(pending, size, length)
            size += length
        }

        override fun sampleMetadata(
            timeUs: Long,
            flags: Int,
            size: Int,
            offset: Int,
            cryptoData: TrackOutput.CryptoData?,
        ) {
            if (index != want) return
            // The sample ends [offset] bytes before the end of what is buffered; the bytes
            // after it belong to the next sample and are kept.
            val end = this.size - offset
            // Example: with 100 bytes buffered, offset 10 and size 60, end is 90 and begin is 30.
            // Bytes 30 to 89 become the sample, bytes 90 to 99 move to the front, and bytes 0 to
            // 29 are dropped. If the numbers don't fit the buffered count, the whole buffer is
            // discarded and no sample is queued.
            val begin = end - size
            if (begin < 0 || end > this.size) {
                this.size = 0
                return
            }
            // copyOfRange gives each queued sample its own array, because pending is reused for
            // the next one.
            queue.add(Sample(flags, timeUs, pending.copyOfRange(begin, end)))
            System.arraycopy(pending, end, pending, 0, offset)
            this.size = offset
        }
    }

    private fun openAt(position: Long) {
        // Errors from closing the old stream are ignored.
        runCatching { stream?.close() }
        // The channel is positioned before buffering, and DefaultExtractorInput receives the same
        // position, so the offsets it reports are absolute file offsets.
        val s = FileInputStream(file).also { it.channel.position(position) }
        stream = s
        val buffered = BufferedInputStream(s, 64 * 1024)
        input = DefaultExtractorInput(
            DataReader { buffer, offset, length -> buffered.read(buffer, offset, length) },
            position,
            length,
        )
    }

    // Feeds the extractor until [done] holds; false if the file ended or a read failed first.
    private fun pump(done: () -> Boolean): Boolean {
        // done is checked before ended, so a condition that already holds returns true even after
        // the stream has ended.
        while (!done()) {
            if (ended) return false
            try {
                when (extractor.read(input, holder)) {
                    Extractor.RESULT_END_OF_INPUT -> ended = true
                    // The extractor asked for a jump, so the file is reopened at the holder's
                    // position.
                    Extractor.RESULT_SEEK -> openAt(holder.position)
                }
            } catch (t: Exception) {
                // A read error ends the stream; samples already queued are still handed out.
                CastLog.w("MKV read stopped at ${input.position / 1024} KB", t)
                ended = true
            }
        }
        return true
    }

    /**
     * True when a sample is at the front; the extractor runs only while the queue is empty.
     */
    private fun head(): Boolean = queue.isNotEmpty() || pump { queue.isNotEmpty() }

    /**
     * Drops the current sample and reports whether another follows; returns false when there was
     * none to drop.
     */
    override fun advance(): Boolean {
        if (!head()) return false
        queue.removeFirst()
        return head()
    }

    /**
     * Only the key-frame bit is passed on; 0 when no sample is left.
     */
    override val sampleFlags: Int
        get() = if (head()) queue.first().flags and MediaCodec.BUFFER_FLAG_KEY_FRAME else 0

    /**
     * -1 signals that no samples are left.
     */
    override val sampleTime: Long
        get() = if (head()) queue.first().timeUs else -1L

    override fun read(buf: ByteBuffer): Int {
        if (!head()) return -1
        val data = queue.first().data
        // Throws IllegalArgumentException if the caller's buffer can't hold the whole sample;
        // nothing is written in that case.
        require(data.size <= buf.remaining()) { "sample of ${data.size} B, buffer ${buf.remaining()} B" }
        val start = buf.position()
        buf.put(data)
        // After the copy the buffer spans exactly the sample, with its limit at the sample's end
        // and its position back at the start.
        buf.limit(buf.position())
        buf.position(start)
        return data.size
    }

    override fun seekTo(us: Long) {
        // The seek map can arrive after the tracks, so the extractor runs until one appears or the
        // file ends.
        if (seekMap == null) pump { seekMap != null }
        val point = seekMap?.takeIf { it.isSeekable }
            ?.getSeekPoints(us.coerceAtLeast(0L))?.first
            ?: SeekPoint.START
        // Queued samples and partly gathered bytes belong to the old position and must be cleared
        // before the extractor reads again.
        queue.clear()
        outputs.values.forEach { it.size = 0 }
        // The extractor is repositioned before the input is reopened. ended is cleared so pump
        // runs again even if the stream had already finished.
        extractor.seek(point.position, point.timeUs)
        ended = false
        openAt(point.position)
    }

    override fun close() {
        // Errors while closing are swallowed.
        runCatching { stream?.close() }
        stream = null
        runCatching { extractor.release() }
    }
}
