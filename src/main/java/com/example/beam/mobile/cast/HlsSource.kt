/*
 * Serves one cast plan as HLS. master() and playlist() build the playlist text from `bounds`, the
 * ascending start time in µs of each segment. videoInit() and audioInit() build fMP4 init
 * segments. videoSegment() and audioSegment() read or transcode the frames of one segment under a
 * per-track lock, package them with CastMedia.segment and keep the result in a four-entry cache. The
 * caller must set bounds, the rate fields and any configs before it asks for segments. close()
 * raises a flag that every later read checks, stops the read-ahead thread and releases both
 * readers.
 */
package com.example.beam.mobile.cast

import android.media.MediaExtractor
import android.os.SystemClock
import java.io.Closeable
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.roundToLong

/**
 * Serves the HLS playlists, init segments and fMP4 media segments for one cast
 * plan. Demuxers are opened on first use, and the most recently used segments
 * are kept in a small cache.
 */
internal class HlsSource(val plan: CastPlan) : Closeable {

    val path = plan.probe.file.path
    /**
     * Sets the length of the last segment and the average bitrate advertised in the master
     * playlist.
     */
    val durationUs = plan.probe.durationUs
    /**
     * Separate locks let a video read and an audio read run at once; each lock guards its own
     * reader or encoder and the closed check.
     */
    private val videoLock = Any()
    private val audioLock = Any()

    /**
     * Created on first use inside the matching lock and released by close().
     */
    private var videoReader: TrackReader? = null
    private var audioReader: TrackReader? = null
    var transcoder: VideoTranscoder? = null
    var audioConverter: AudioTranscoder? = null
    /**
     * When set, video passes through with this config; when null, the transcoder supplies the
     * config.
     */
    var videoCfg: VideoConfig? = null
    var dolbyCfg: DolbyConfig? = null
    /**
     * Holds one entry per segment; when it is empty, every segment request returns null.
     */
    var bounds = LongArray(0)
    /**
     * Audio frame index t starts at t × audioFrameTicks / audioRate seconds, so 1024 ticks at
     * 48000 Hz gives frames about 21.33 ms apart.
     */
    var audioRate = 48000
    var audioFrameTicks = 1024L

    /**
     * Volatile so the read-ahead thread sees close() without taking a lock.
     */
    @Volatile private var closed = false

    /** Prepares the next transcoded audio segment in the background. */
    private val audioAhead = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "cast-audio-ahead").apply { isDaemon = true }
    }

    /** Most recently used segments, at most four. */
    private val cache = object : LinkedHashMap<String, ByteArray>(8, 0.75f, true) {
        // The map is in access order, so putting a fifth entry evicts the segment read least
        // recently.
        override fun removeEldestEntry(eldest: Map.Entry<String, ByteArray>?): Boolean = size > 4
    }

    fun videoInit(): ByteArray? {
        val cfg = videoCfg
        if (cfg != null) {
            return Box().apply { ftyp(); box("moov", fmp4VideoInit(plan.video.width, plan.video.height, cfg)) }.toByteArray()
        }
        val enc = transcoder ?: return null
        // The encoder's config only exists after it has encoded something, so segment 0 is
        // produced first; that also places segment 0 in the cache.
        if (enc.config == null) videoSegment(0)
        val c = enc.config ?: return null
        return Box().apply {
            ftyp(); box("moov", fmp4VideoInit(enc.width, enc.height, c))
        }.toByteArray()
    }

    fun videoSegment(n: Int): ByteArray? {
        if (n !in bounds.indices) return null
        cached("v$n")?.let { return it }
        val startUs = bounds[n]
        // -1 marks the last segment, which reads to the end of the track.
        val endUs = bounds.getOrElse(n + 1) { -1 }
        val timeIt = SystemClock.elapsedRealtime()
        val frames = synchronized(videoLock) {
            // Checking inside the lock means close(), which takes the same lock, never releases
            // the reader during a read.
            if (closed) return null
            when (plan.vMode) {
                VMode.PASS -> readVideo(startUs, endUs)
                VMode.TRANSCODE -> transcoder!!.encode(startUs, endUs)
            }
        }
        if (frames.isEmpty()) {
            CastLog.w("video segment $n (${startUs / 1000} ms): no frames")
            return null
        }
        // Timestamps in 90 kHz ticks; decode times are the presentation times in order.
        val pts = LongArray(frames.size) { (frames[it].ptsUs * 9 + 50) / 100 }
        val dts = pts.sortedArray()
        // The average spacing of decode times, at least one tick; a segment with a single frame
        // uses 3003 ticks.
        val defaultDur = if (frames.size > 1) {
            ((dts.last() - dts.first()) / (frames.size - 1)).coerceAtLeast(1L)
        } else 3003L
        // The last frame lasts until the segment's end bound, or one average frame.
        val fallbackEnd = if (endUs >= 0) (endUs * 9 + 50) / 100 else dts.last() + defaultDur
        val fsamples = frames.mapIndexed { i, f ->
            val next = if (i + 1 < frames.size) dts[i + 1] else maxOf(fallbackEnd, dts[i] + 1)
            FSample(f.data, (next - dts[i]).coerceAtLeast(1), pts[i] - dts[i], f.sync)
        }
        val out = segment(n + 1, dts.first(), fsamples, true)
        CastLog.i(
            "video segment $n: ${frames.size} frames, ${frames.count { it.sync }} key, " +
                "from ${frames.first().ptsUs / 1000} ms, ${out.size} B in " +
                "${SystemClock.elapsedRealtime() - timeIt} ms",
        )
        // Stored only after it is built, so two requests for the same uncached segment both encode
        // it.
        synchronized(cache) { cache["v$n"] = out }
        return out
    }

    fun audioInit(): ByteArray? {
        val audio = plan.audio ?: return null
        val d = dolbyCfg
        // Dolby passthrough takes its sample-entry type and channel count from the config and its
        // descriptor from fmp4DolbyInit.
        if (d != null && plan.aMode == AMode.PASS) {
            return Box().apply {
                ftyp(); box("moov", fmp4AudioInit(audioRate, d.fourcc, d.channels, esds = fmp4DolbyInit(d)))
            }.toByteArray()
        }
        return if (plan.aMode == AMode.PASS) {
            // Without csd-0 there is no AudioSpecificConfig, so there is no audio init.
            val csd = audio.bytes("csd-0") ?: return null
            val ch = audio.channels.coerceAtLeast(1)
            Box().apply {
                // Uses 192000 when the track format has no bitrate.
                ftyp(); box("moov", fmp4AudioInit(audioRate, "mp4a", ch, esds = esdsDescriptor(csd, audio.readInt("bitrate") ?: 192_000)))
            }.toByteArray()
        } else {
            // AAC-LC stereo AudioSpecificConfig for the transcoder's output rate.
            val idx = RATES.indexOf(audioRate).coerceAtLeast(0)
            // Object type 2 goes in the top five bits, followed by the top three bits of the 4-bit
            // rate index; for index 3 this gives 0x11.
            val b0 = ((2 shl 3) or (idx shr 1)).toByte()
            // The low bit of the index comes next, then channel configuration 2; for index 3 this
            // gives 0x90.
            val b1 = (((idx and 1) shl 7) or (2 shl 3)).toByte()
            Box().apply {
                ftyp(); box("moov",
                    fmp4AudioInit(audioRate, "mp4a", 2, esds = esdsDescriptor(byteArrayOf(b0, b1), 192_000)))
            }.toByteArray()
        }
    }

    fun audioSegment(n: Int): ByteArray? {
        val out = makeAudio(n, warming = false) ?: return null
        // Transcoding is slow, so start on the next segment in the background.
        if (plan.aMode == AMode.TRANSCODE) {
            val ahead = n + 1
            // Reads ahead only when the next segment exists, is not cached yet and the source is
            // still open.
            if (ahead in bounds.indices && cached("a$ahead") == null && !closed) {
                // Once close() has shut the executor down, execute throws, and the outer
                // runCatching absorbs that; a failed read-ahead just leaves the foreground request
                // to build the segment.
                runCatching { audioAhead.execute { runCatching { makeAudio(n + 1, warming = true) } } }
            }
        }
        return out
    }

    // Builds audio segment n from the AAC frames whose index falls within the
    // segment's time range.
    private fun makeAudio(n: Int, warming: Boolean): ByteArray? {
        if (plan.audio == null || n !in bounds.indices) return null
        cached("a$n")?.let { return it }

        // Converts the bound to a frame index, rounding up: 2_000_000 µs at 48000 Hz and 1024
        // ticks is 93.75, so 94.
        val startT = if (n == 0) 0L else
            ceil(bounds[n] * audioRate / 1e6 / audioFrameTicks).toLong()
        // The last segment is open-ended.
        val endT = if (n + 1 < bounds.size)
            ceil(bounds[n + 1] * audioRate / 1e6 / audioFrameTicks).toLong()
        else Long.MAX_VALUE

        val timeIt = SystemClock.elapsedRealtime()
        val (firstSampleT, frames) = synchronized(audioLock) {
            if (closed) return null
            // Warm and foreground can race for the same segment; the second
            // one must not transcode it again.
            cached("a$n")?.let { return it }
            when (plan.aMode) {
                AMode.PASS -> readAudio(startT, endT)
                AMode.TRANSCODE -> audioConverter!!.encode(startT, endT)
            }
        }
        // Every audio frame is a sync sample of fixed length with no composition offset.
        val fsamples = frames.map { f -> FSample(f, audioFrameTicks, 0, true) }
        // The base decode time is the frame index times the frame ticks, in units of audioRate;
        // frame 94 starts at 96256.
        val out = segment(n + 1, audioFrameTicks * firstSampleT, fsamples, false)
        val message = "audio segment $n${if (warming) " (ahead)" else ""}: ${frames.size} frames " +
            "(${if (endT == Long.MAX_VALUE) "to the end" else "${endT - startT} wanted"}) " +
            "from frame $firstSampleT, ${out.size} B in ${SystemClock.elapsedRealtime() - timeIt} ms"
        // An empty segment is still cached and returned; only the log level changes.
        if (frames.isEmpty()) CastLog.w(message) else CastLog.i(message)
        synchronized(cache) { cache["a$n"] = out }
        return out
    }

    /**
     * Reads the source audio frames whose frame index lies in [startT, endT),
     * seeking half a second early so the demuxer lands before the window.
     * Returns the index of the first frame read (or startT if none) and the frames.
     */
    private fun readAudio(startT: Long, endT: Long): Pair<Long, List<ByteArray>> {
        val sourceAudio = plan.audio!!
        val reader = audioReader ?: TrackReader(path, sourceAudio).also { audioReader = it }
        // Frame length in µs, for example 1024 / 48000 s = 21333.3 µs.
        val tickUs = 1e6 * audioFrameTicks / audioRate
        val seekUs = (startT * tickUs).toLong() - 500_000
        val ex = reader.ex
        ex.seekTo(seekUs.coerceAtLeast(0))

        val out = mutableListOf<ByteArray>()
        var firstT = -1L
        var lastT = -1L
        do {
            val us = ex.sampleTime
            if (us < 0) break
            // Maps the sample time to the nearest frame index, which is the value compared against
            // the window.
            val t = (us / tickUs).roundToLong()
            if (t >= endT) break
            // Skip frames before the window and repeats of an index already taken.
            if (t >= startT && t > lastT) {
                // If a read fails, the frames gathered so far are returned.
                val frame = reader.read() ?: break
                if (firstT < 0) firstT = t
                out.add(frame)
                lastT = t
            }
        } while (ex.advance())

        // When no frame fell in the window, the caller still gets startT as the base frame.
        return Pair(if (firstT < 0) startT else firstT, out)
    }

    fun master(): String {
        val enc = transcoder
        // A transcoder's config, with its codecs string, exists once it has encoded, which
        // segment 0 does, as in videoInit. "avc1.640028" is used when neither config is there.
        val vCodec = videoCfg?.codecs
            ?: enc?.let { if (it.config == null) videoSegment(0); it.config?.codecs }
            ?: "avc1.640028"
        val audio = plan.audio
        val aMode = plan.aMode
        val dolby = dolbyCfg
        val aCodec = if (audio == null) null
        else if (aMode != AMode.PASS) "mp4a.40.2"
        else if (dolby != null) dolby.codecs
        else {
            // Advertise the object type the track's AudioSpecificConfig declares.
            val objectType = audio.bytes("csd-0")?.takeIf { it.isNotEmpty() }
                ?.let { (it[0].toInt() and 0xFF) shr 3 } ?: 2
            "mp4a.40." + (if (objectType in 1..30) objectType else 2)
        }
        val channels = if (aMode != AMode.PASS) 2
        else dolbyCfg?.channels ?: audio?.channels ?: 2
        // Transcoded: encoder rate plus audio; otherwise the file's average rate with headroom.
        val vBps = if (enc != null) enc.bitrate.toLong() + 192_000
        else (plan.probe.file.length() * 8 * 1e6 / durationUs * 1.2).toLong()

        val sb = StringBuilder()
        sb.append("#EXTM3U\n")
        sb.append("#EXT-X-VERSION:7\n")
        sb.append("#EXT-X-INDEPENDENT-SEGMENTS\n")
        if (aCodec != null) {
            sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\"")
            sb.append(",NAME=\"Audio\",DEFAULT=YES,AUTOSELECT=YES,CHANNELS=\"")
            sb.append(channels.coerceAtLeast(1)).append("\"")
            sb.append(",URI=\"audio.m3u8\"\n")
        }
        // Never advertises less than 500000.
        sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(vBps.coerceAtLeast(500_000))
        sb.append(",CODECS=\"").append(vCodec)
        if (aCodec != null) sb.append(",").append(aCodec)
        sb.append("\"")
        val w = enc?.width ?: plan.video.width
        val h = enc?.height ?: plan.video.height
        if (w > 0 && h > 0) sb.append(",RESOLUTION=").append(w).append("x").append(h)
        if (aCodec != null) sb.append(",AUDIO=\"aud\"")
        sb.append("\nvideo.m3u8\n")
        return sb.toString()
    }

    fun playlist(mapName: String, segPrefix: String): String {
        // The target is the longest segment rounded up to whole seconds; it is 4 when there are no
        // segments.
        val targetSec = (0 until bounds.size)
            .maxOfOrNull { segmentDurationUs(it) }?.let { kotlin.math.ceil(it / 1e6).toLong() } ?: 4L
        val sb = StringBuilder()
        sb.append("#EXTM3U\n")
        sb.append("#EXT-X-VERSION:7\n")
        sb.append("#EXT-X-TARGETDURATION:").append(targetSec.coerceAtLeast(1)).append("\n")
        sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n")
        sb.append("#EXT-X-MEDIA-SEQUENCE:0\n")
        sb.append("#EXT-X-INDEPENDENT-SEGMENTS\n")
        sb.append("#EXT-X-MAP:URI=\"").append(mapName).append("\"\n")
        for (i in bounds.indices) {
            // Locale.US keeps the decimal point a dot whatever the device locale is.
            sb.append(String.format(Locale.US, "#EXTINF:%.3f,\n", segmentDurationUs(i) / 1e6))
            sb.append(segPrefix).append(i).append(".m4s\n")
        }
        sb.append("#EXT-X-ENDLIST\n")
        return sb.toString()
    }

    private fun segmentDurationUs(n: Int): Long =
        if (n + 1 < bounds.size) bounds[n + 1] - bounds[n]
        else (durationUs - bounds[n]).coerceAtLeast(100_000L)

    /** Copies the video samples from the first key frame at startUs up to the
     *  key frame at endUs (at most 20000 frames), converting Annex B samples to
     *  length-prefixed NAL units. */
    private fun readVideo(startUs: Long, endUs: Long): List<VFrame> {
        val vr = videoReader ?: TrackReader(path, plan.video).also { videoReader = it }
        val ex = vr.ex
        ex.seekTo(startUs)
        val frames = mutableListOf<VFrame>()
        while (true) {
            val t = ex.sampleTime
            if (t < 0) break
            val isKey = ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
            // Skips forward to the first key frame no earlier than 2 ms before startUs.
            if (frames.isEmpty() && (t < startUs - 2000 || !isKey)) {
                if (!ex.advance()) break
                continue
            }
            // Stops at the first key frame within 2 ms of endUs or later, which the next segment
            // starts from.
            if (frames.isNotEmpty() && isKey && endUs >= 0 && t >= endUs - 2000) break
            if (frames.size >= 20_000) break
            val nal = vr.read() ?: break
            // Samples in Annex B form are rewritten as length-prefixed NAL units; other samples
            // are kept as read.
            frames.add(VFrame(t, if (isAnnexB(nal)) lengthPrefixed(split(nal)) else nal, isKey))
            if (!ex.advance()) break
        }
        return frames
    }

    override fun close() {
        // Set first, so reads that start or reach the lock afterwards return null.
        closed = true
        // Refuses new read-ahead tasks; a task already running stops at the closed check.
        audioAhead.shutdown()
        // Taking each lock waits for a read in progress to finish before its reader is released.
        synchronized(videoLock) { videoReader?.close(); videoReader = null }
        synchronized(audioLock) { audioReader?.close(); audioReader = null }
        synchronized(cache) { cache.clear() }
    }

    private fun cached(key: String): ByteArray? = synchronized(cache) { cache[key] }

    /** moov contents for one video track of the given size, with its config box. */
    private fun fmp4VideoInit(width: Int, height: Int, config: VideoConfig): Box.() -> Unit =
        VideoMoovBody(config, width, height, 0)

    /** moov contents for one audio track whose sample entry [fourcc] ends with [esds]. */
    private fun fmp4AudioInit(rate: Int, fourcc: String, channels: Int, esds: Box.() -> Unit): Box.() -> Unit =
        AudioMoovBody(fourcc, rate, channels, esds, 0)

    /** The esds box for AAC with the AudioSpecificConfig [asc]. */
    private fun esdsDescriptor(asc: ByteArray, bitrate: Int): Box.() -> Unit = EsdsBody(asc, bitrate, 0)

    /** The dac3 or dec3 box of a copied Dolby track. */
    private fun fmp4DolbyInit(config: DolbyConfig): Box.() -> Unit = DolbyConfigBody(config, 0)

    companion object {
        /**
         * Formats the first 12 bytes as hex, or "-" when the array is null.
         */
        fun hex(b: ByteArray?): String = b?.take(12)?.joinToString(" ") { "%02x".format(it) } ?: "-"
        fun cantPrepare(msg: String) = CastLog.w("can't prepare: $msg")
    }
}
