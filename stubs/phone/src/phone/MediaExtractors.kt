/*
 * Part of the stand-in phone (stubs/phone, README): the media framework's extractor. Robolectric's
 * own MediaExtractor knows no real file, so this one (a shadow the phone's configuration names)
 * reads the file the app gives it through Media3's extractors (Mp4Extractor, MatroskaExtractor), as
 * Android's reads it: each track's MediaFormat (MIME, size, channels, rate, csd buffers, duration)
 * and its samples in time order (time, key-frame flag, bytes; H.264 in Annex B form). Only the
 * members the app calls: it selects one track at a time and seeks to the previous sync sample.
 */
package phone

import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.text.SubtitleParser
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

@Implements(MediaExtractor::class)
class PhoneMediaExtractor {
    private var tracks: List<Media.Track> = emptyList()
    private val selected = sortedSetOf<Int>()
    /** The selected tracks' samples in time order, and the current one. */
    private var samples: List<Media.Sample> = emptyList()
    private var at = 0

    @Implementation
    protected fun setDataSource(path: String) {
        tracks = Media.of(File(path))
    }

    @Implementation
    protected fun getTrackCount(): Int = tracks.size

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat = MediaFormat(tracks[index].format)

    @Implementation
    protected fun selectTrack(index: Int) {
        require(index in tracks.indices) { "no track $index" }
        selected += index
        samples = selected.flatMap { tracks[it].samples }.sortedBy { it.timeUs }
        at = 0
    }

    @Implementation
    protected fun getSampleTime(): Long = samples.getOrNull(at)?.timeUs ?: -1

    @Implementation
    protected fun getSampleFlags(): Int = if (samples.getOrNull(at)?.sync == true) MediaExtractor.SAMPLE_FLAG_SYNC else 0

    /** Puts the sample at [offset], the buffer then spanning it; -1 when none is left. */
    @Implementation
    protected fun readSampleData(buf: ByteBuffer, offset: Int): Int {
        val data = samples.getOrNull(at)?.data ?: return -1
        require(buf.capacity() - offset >= data.size) { "sample of ${data.size} B, buffer ${buf.capacity() - offset} B" }
        buf.clear()
        buf.position(offset)
        buf.put(data)
        buf.limit(offset + data.size)
        buf.position(offset)
        return data.size
    }

    @Implementation
    protected fun advance(): Boolean {
        if (at < samples.size) at++
        return at < samples.size
    }

    /** To the last sync sample at or before [timeUs], else the first. */
    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        at = samples.indexOfLast { it.sync && it.timeUs <= timeUs }.coerceAtLeast(0)
    }

    @Implementation
    protected fun release() {
        tracks = emptyList()
        samples = emptyList()
    }
}

/** A media file's tracks as Media3's extractors read it, the last ones read kept for the next extractor. */
object Media {
    class Sample(val timeUs: Long, val sync: Boolean, val data: ByteArray)
    class Track(val format: MediaFormat, val samples: List<Sample>)

    private var last: Pair<String, List<Track>>? = null

    @Synchronized
    fun of(file: File): List<Track> {
        val key = "${file.absolutePath} ${file.length()} ${file.lastModified()}"
        last?.takeIf { it.first == key }?.let { return it.second }
        if (!file.isFile) throw IOException("no file ${file.path}")
        val extractor = listOf(Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED), MatroskaExtractor(SubtitleParser.Factory.UNSUPPORTED))
            .firstOrNull { e -> runCatching { Input(file, 0).use { e.sniff(it.input) } }.getOrDefault(false) }
            ?: throw IOException("${file.name} is neither MP4 nor Matroska")
        return read(extractor, file).also { last = key to it }
    }

    private fun read(extractor: Extractor, file: File): List<Track> {
        val outs = LinkedHashMap<Int, Out>()
        var durationUs = C.TIME_UNSET
        extractor.init(object : ExtractorOutput {
            override fun track(id: Int, type: Int): TrackOutput = outs.getOrPut(id) { Out() }
            override fun endTracks() = Unit
            override fun seekMap(seekMap: SeekMap) { durationUs = seekMap.durationUs }
        })
        val holder = PositionHolder()
        var open = Input(file, 0)
        try {
            while (true) {
                when (extractor.read(open.input, holder)) {
                    Extractor.RESULT_END_OF_INPUT -> break
                    // The extractor wants another part of the file.
                    Extractor.RESULT_SEEK -> { open.close(); open = Input(file, holder.position) }
                }
            }
        } finally {
            open.close()
            extractor.release()
        }
        return outs.values.mapNotNull { out ->
            val format = out.format ?: return@mapNotNull null
            val media = MediaFormatUtil.createMediaFormatFromFormat(format)
            if (durationUs != C.TIME_UNSET) media.setLong(MediaFormat.KEY_DURATION, durationUs)
            Track(media, out.samples)
        }
    }

    /** The file from [position] on, as an extractor reads it. */
    private class Input(file: File, position: Long) : Closeable {
        private val stream = FileInputStream(file).also { it.channel.position(position) }
        private val buffered = stream.buffered(64 * 1024)
        val input = DefaultExtractorInput(DataReader { b, off, len -> buffered.read(b, off, len) }, position, file.length())

        override fun close() = stream.close()
    }

    /** One track's format and samples; bytes gather until the extractor marks where a sample ends. */
    private class Out : TrackOutput {
        var format: Format? = null
        val samples = ArrayList<Sample>()
        private var pending = ByteArray(64 * 1024)
        private var size = 0

        override fun format(format: Format) { this.format = format }

        private fun room(length: Int) {
            if (size + length > pending.size) pending = pending.copyOf(maxOf(size + length, pending.size * 2))
        }

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            room(length)
            val n = input.read(pending, size, length)
            if (n == C.RESULT_END_OF_INPUT) {
                if (!allowEndOfInput) throw EOFException()
                return n
            }
            size += n
            return n
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            room(length)
            data.readBytes(pending, size, length)
            size += length
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            // The sample ends [offset] bytes before the end of what has gathered; those belong to the next one.
            val end = this.size - offset
            samples += Sample(timeUs, flags and C.BUFFER_FLAG_KEY_FRAME != 0, pending.copyOfRange(end - size, end))
            System.arraycopy(pending, end, pending, 0, offset)
            this.size = offset
        }
    }
}
