/*
 * Prepares a local movie for casting as HLS. It finds segment start times by seeking the video
 * track, builds the video decoder config or a transcoder, and then sets up the audio for copying
 * or conversion, storing each result on one HlsSource. prepare drives the steps in a fixed order:
 * duration, keyframes, video, then audio. Any failing step records a reason through
 * HlsSource.cantPrepare, closes the source and ends with null. The helper methods read the track
 * bytes themselves through TrackReader, and each reader is closed by use.
 */
package com.example.beam.mobile.cast

import android.media.MediaFormat
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import kotlin.math.abs

/**
 * Gets a movie ready to be cast as HLS. It finds the keyframes the segments start at and sets
 * up the video and audio the way the plan decided: copied as is or converted. The finished
 * [HlsSource] keeps all of it.
 */
internal class CastPrep(private val plan: CastPlan) {

    /** The movie made ready for the TV, or null (with the reason recorded) when it can't be. */
    fun prepare(): HlsSource? {
        val source = HlsSource(plan)
        val path = source.path
        // From here on, this shadows the constructor's plan with the plan the source holds.
        val plan = source.plan
        val startedAt = SystemClock.elapsedRealtime()

        val durationUs = source.durationUs
        // A zero or negative duration would stop findKeyframes from asking for any time at all.
        if (durationUs <= 0) {
            HlsSource.cantPrepare("the file reports no duration")
            source.close()
            return null
        }
        // Any Throwable from the seeks or the reader becomes null, so a bad file ends with a
        // recorded reason and is not thrown out of prepare.
        val bounds = try {
            findKeyframes(path, plan.video, durationUs)
        } catch (err: Throwable) {
            CastLog.w("keyframe search failed", err)
            null
        }
        if (bounds == null) {
            HlsSource.cantPrepare("finding keyframes failed")
            source.close()
            return null
        }
        // The bounds are stored before the empty check, so the source holds them when it is closed
        // on that path.
        source.bounds = bounds
        if (bounds.isEmpty()) {
            HlsSource.cantPrepare("no keyframes found")
            source.close()
            return null
        }
        CastLog.i(
            "keyframes: ${bounds.size} segments over ${durationUs / 1_000_000} s, " +
                "found in ${SystemClock.elapsedRealtime() - startedAt} ms",
        )

        // The video runs before the audio, so a video failure never opens an audio reader. Each
        // failure closes the source here, because the helpers only record the reason.
        if (!prepareVideo(source, path, plan.video, plan.vMode)) {
            source.close()
            return null
        }
        if (!prepareAudio(source, path, plan)) {
            source.close()
            return null
        }
        CastLog.i("prepared in ${SystemClock.elapsedRealtime() - startedAt} ms")
        return source
    }

    /**
     * The start of every segment: seeks every four seconds and keeps each keyframe time that
     * lies more than half a second past the last one kept. Falls back to a single start at 0.
     */
    private fun findKeyframes(path: String, video: Track, durationUs: Long): LongArray {
        // The reader is closed by use even when a seek throws. That exception then reaches the
        // catch in prepare.
        return TrackReader(path, video).use { reader ->
            val ex = reader.ex
            val found = ArrayList<Long>()
            var loggedAt = SystemClock.elapsedRealtime()
            // Starting at Long.MIN_VALUE lets the first valid sample time pass the tolerance test.
            var lastFoundUs = Long.MIN_VALUE
            val stepUs = 4_000_000L
            val tolerance = 500_000L
            var nextAskUs = 0L
            while (nextAskUs < durationUs) {
                // progress report at most every five seconds
                if (SystemClock.elapsedRealtime() - loggedAt > 5000L) {
                    loggedAt = SystemClock.elapsedRealtime()
                    CastLog.i("finding keyframes: at ${nextAskUs / 1_000_000} of ${durationUs / 1_000_000} s")
                }
                ex.seekTo(nextAskUs)
                val sampleTime = ex.sampleTime
                // The time read after the seek is kept only when it is more than tolerance past
                // the last time kept. With keyframes at 0 s and 10 s and a 12 s movie, the asks at
                // 0, 4 and 8 s all report 0, which is kept once, and the ask at 12 s is never
                // made. The 10 s keyframe is found only if a later ask lands on it. A negative
                // time means there is no sample.
                if (sampleTime >= 0L && sampleTime > lastFoundUs + tolerance) {
                    found += sampleTime
                    lastFoundUs = sampleTime
                }
                nextAskUs += stepUs
            }
            // Even a file whose seeks report nothing gives one segment starting at 0.
            if (found.isEmpty()) found += 0L
            found.toLongArray()
        }
    }

    /** Makes the chosen video ready for the TV in the way the plan decided. False when it can't be. */
    private fun prepareVideo(source: HlsSource, path: String, video: Track, vMode: VMode): Boolean {
        when (vMode) {
            VMode.PASS -> {
                // For AVC both parts are passed on, and HEVC uses only csd-0. The sizes and the
                // hex of csd-0 are gathered here so the failure message can show them.
                val csd0 = video.bytes("csd-0")
                val csd1 = video.bytes("csd-1")
                val config = copiedVideoConfig(video, csd0, csd1)
                source.videoCfg = config
                if (config == null) {
                    HlsSource.cantPrepare(
                        "no ${video.label} decoder config " +
                            "(csd-0 ${csd0?.size ?: 0} B, ${HlsSource.hex(csd0)}; " +
                            "csd-1 ${csd1?.size ?: 0} B)",
                    )
                    return false
                }
                CastLog.i(
                    "video: copied as is, ${config.fourcc} ${config.codecs}, " +
                        "${video.width}x${video.height}, config ${config.box.size} B",
                )
            }
            VMode.TRANSCODE -> {
                // The transcoder's width, height, fps and bitrate are only logged here, and this
                // branch always returns true.
                val transcoder = VideoTranscoder(path, video)
                source.transcoder = transcoder
                CastLog.i(
                    "video: ${video.label} converted to H.264 ${transcoder.width}x${transcoder.height} " +
                        "${transcoder.fps} fps ${transcoder.bitrate / 1000} kb/s",
                )
            }
        }
        return true
    }

    /**
     * The decoder setup for copying the video untouched, or null. AVC is read out of the two
     * csd parts; HEVC comes either from a ready hvcC record or from Annex B parameter sets.
     */
    private fun copiedVideoConfig(video: Track, csd0: ByteArray?, csd1: ByteArray?): VideoConfig? {
        if (video.mime == MediaFormat.MIMETYPE_VIDEO_AVC) return avc(csd0, csd1)
        if (csd0 == null) return null
        // an hvcC record starts with configurationVersion 1 and is handed on as is
        if (!isAnnexB(csd0) && csd0.size > 23 && csd0[0].toInt() == 1) {
            // These are the 12 general profile, tier and level bytes, which follow the version
            // byte.
            val ptl = csd0.copyOfRange(1, 13)
            return VideoConfig("hvc1", "hvcC", hevcCodecs(ptl), csd0)
        }
        // Annex B parameter sets: build the hvcC record from the VPS, SPS and PPS units
        val nals = split(csd0)
        val vps = nals.filter { it.isNal(32) }
        val sps = nals.filter { it.isNal(33) }
        val pps = nals.filter { it.isNal(34) }
        // All three kinds of parameter set must be present, or there is no config.
        if (vps.isEmpty() || sps.isEmpty() || pps.isEmpty()) return null
        // A truncated or malformed SPS makes the bit reader throw, and that ends as null here.
        val info = runCatching { parseHevcSps(sps[0]) }.getOrNull() ?: return null
        val out = ByteArrayOutputStream()
        out.write(1) // configurationVersion
        out.write(info.ptl)
        out.write(0xF0) // min_spatial_segmentation_idc: 0
        out.write(0x00)
        out.write(0xFC) // parallelism type: unknown
        // The upper set bits are the reserved ones of each field, so only the low bits carry
        // chroma and bit depth.
        out.write(0xFC or info.chroma)
        out.write(0xF8 or info.bitDepthLuma)
        out.write(0xF8 or info.bitDepthChroma)
        out.write(0x00) // average frame rate: unknown
        out.write(0x00)
        // This packs the temporal layer count into bits 5..3 and the nesting flag into bit 2. The
        // low bits are 3, so each NAL unit is prefixed by a 4-byte length.
        out.write(((info.subLayers and 7) shl 3) or (if (info.nested) 0x04 else 0x00) or 3) // length size 4
        // There are always three arrays: VPS, SPS and PPS.
        out.write(3)
        val parameterSets = listOf(32 to vps, 33 to sps, 34 to pps)
        for ((type, group) in parameterSets) {
            // The top bit sets array_completeness, and the low six bits hold the NAL type.
            out.write(0x80 or type)
            // The unit count and each unit's length are written big-endian in two bytes.
            out.write(group.size shr 8)
            out.write(group.size and 0xFF)
            for (unit in group) {
                out.write(unit.size shr 8)
                out.write(unit.size and 0xFF)
                out.write(unit)
            }
        }
        return VideoConfig("hvc1", "hvcC", hevcCodecs(info.ptl), out.toByteArray())
    }

    /**
     * The HEVC NAL type is the six bits below the top bit of the first header byte. For example,
     * 0x40 shifted right by 1 gives 32, a VPS.
     */
    private fun ByteArray.isNal(type: Int): Boolean =
        size > 2 && ((this[0].toInt() and 0xFF) shr 1) and 0x3F == type

    /** Reads the fields the hvcC record needs from the start of an HEVC SPS. */
    private fun parseHevcSps(nal: ByteArray): HevcSpsInfo {
        // skip the two NAL header bytes and drop the emulation-prevention bytes
        val rbsp = ByteArrayOutputStream(nal.size)
        // This counts the zero bytes in a row. A 0x03 after two zeros is the prevention byte, so
        // it is dropped and the count restarts. For example, 00 00 03 01 becomes 00 00 01.
        var zeros = 0
        for (i in 2 until nal.size) {
            val b = nal[i].toInt() and 0xFF
            if (zeros >= 2 && b == 0x03) {
                zeros = 0
                continue
            }
            rbsp.write(b)
            zeros = if (b == 0) zeros + 1 else 0
        }
        val bits = BitReader(rbsp.toByteArray())
        bits.bits(4) // sps_video_parameter_set_id
        // These are the three bits of the max sub-layers minus 1, so 0 means a single layer. That
        // explains the +1 when the info is built.
        val subLayers = bits.bits(3)
        val nested = bits.bits(1) == 1
        // The byte at index 0 of the RBSP holds the 4+3+1 bits just read, so bytes 1 to 12 are the
        // general profile, tier and level.
        val ptl = rbsp.toByteArray().copyOfRange(1, 13)
        bits.skip(96) // general profile, tier and level, already taken as ptl
        val subLayerProfiles = BooleanArray(subLayers)
        val subLayerLevels = BooleanArray(subLayers)
        for (i in 0 until subLayers) {
            subLayerProfiles[i] = bits.bit() == 1
            subLayerLevels[i] = bits.bit() == 1
        }
        // When any sub-layer flags are present, the flag pairs are padded with 2-bit reserved
        // fields up to eight pairs.
        if (subLayers > 0) for (i in subLayers until 8) bits.skip(2)
        for (i in 0 until subLayers) {
            if (subLayerProfiles[i]) bits.skip(88)
            if (subLayerLevels[i]) bits.skip(8)
        }
        bits.ue() // sps_seq_parameter_set_id
        val chroma = bits.ue()
        // A chroma format of 3 (4:4:4) is followed by the separate colour plane flag.
        if (chroma == 3) bits.skip(1)
        bits.ue() // pic_width
        bits.ue() // pic_height
        if (bits.bit() == 1) { // conformance window
            bits.ue(); bits.ue(); bits.ue(); bits.ue()
        }
        // These are the bit depths minus 8, masked to the three bits that hvcC keeps.
        val defaultBitDepthLuma = bits.ue() and 7
        val defaultBitDepthChroma = bits.ue() and 7
        return HevcSpsInfo(ptl, subLayers + 1, nested, chroma and 3, defaultBitDepthLuma, defaultBitDepthChroma)
    }

    /** Makes the chosen audio ready in the way the plan decided, or notes none. */
    private fun prepareAudio(source: HlsSource, path: String, plan: CastPlan): Boolean {
        val audio = plan.audio
        if (audio == null) {
            CastLog.i("audio: none")
            return true
        }
        // The track's rate is stored first. The transcode path later replaces it with its target
        // rate.
        source.audioRate = audio.sampleRate
        if (source.audioRate <= 0) {
            HlsSource.cantPrepare("the audio track reports no sample rate")
            return false
        }
        // Dolby audio is copied only in PASS mode. In any other mode, Dolby audio is converted
        // like every other codec.
        if (plan.aMode == AMode.PASS && (audio.mime == MediaFormat.MIMETYPE_AUDIO_AC3 ||
                audio.mime == MediaFormat.MIMETYPE_AUDIO_EAC3 ||
                audio.mime == MediaFormat.MIMETYPE_AUDIO_EAC3_JOC)
        ) {
            return preparePassthroughAudio(source, path, audio, audio.mime)
        }
        return if (plan.aMode == AMode.PASS) {
            copyAacAudio(source, path, audio)
        } else {
            transcodeAudio(source, path, audio)
        }
    }

    /**
     * Copies AC-3 / E-AC-3 (JOC included) audio as is: the first frame's header gives the
     * decoder config. False when the frame can't be read or parsed.
     */
    private fun preparePassthroughAudio(source: HlsSource, path: String, audio: Track, mime: String): Boolean {
        val firstFrame = runCatching {
            TrackReader(path, audio).use { reader ->
                reader.ex.seekTo(0)
                reader.read()
            }
        }.getOrNull()
        if (firstFrame == null) {
            HlsSource.cantPrepare("couldn't read the ${audio.label} audio")
            return false
        }
        // AC-3 is parsed here, and E-AC-3 and JOC go to CastMedia.eac3. In both cases the frame length
        // in samples comes from the returned config.
        val config = if (mime == MediaFormat.MIMETYPE_AUDIO_AC3) ac3Config(firstFrame) else eac3(firstFrame)
        if (config == null) {
            HlsSource.cantPrepare("couldn't read the ${audio.label} frame header (${HlsSource.hex(firstFrame)})")
            return false
        }
        source.dolbyCfg = config
        source.audioFrameTicks = config.frameSamples
        CastLog.i(
            "audio: ${audio.label} copied as is, ${config.channels} ch ${source.audioRate} Hz, " +
                "${config.codecs}, ${config.boxType} ${HlsSource.hex(config.box)}, frame ${source.audioFrameTicks}",
        )
        return true
    }

    /** The dac3 box built from the first AC-3 frame's header, or null when it isn't one. */
    private fun ac3Config(frame: ByteArray): DolbyConfig? = runCatching {
        // A frame shorter than six bytes or without the 0x0B77 sync word gives null. Any read past
        // the end of a short header is also caught as null.
        if (frame.size < 6 || frame[0].toInt() and 0xFF != 0x0B || frame[1].toInt() and 0xFF != 0x77) return@runCatching null
        val bits = BitReader(frame)
        // The CRC is 16 bits, so 32 bits in all.
        bits.skip(32) // the sync word, then the crc
        val fsCod = bits.bits(2)
        val frmSizeCod = bits.bits(6) // frmsizecod
        val bsId = bits.bits(5)
        val bsMod = bits.bits(3)
        val acMod = bits.bits(3)
        // The centre mix level is present only when there are three front channels, that is, an
        // odd acmod other than the 1/0 mono mode.
        if (acMod and 1 != 0 && acMod != 1) bits.skip(2) // cmixlev
        if (acMod and 4 != 0) bits.skip(2) // surmixlev
        if (acMod == 2) bits.skip(2) // dsurmod, only in 2/0
        val lfe = bits.bit()
        val out = BitWriter()
        // The dac3 fields take 2+5+3+3+1+5+5 bits, which is 24 bits or three bytes, so the padding
        // below normally adds nothing.
        out.bits(fsCod, 2); out.bits(bsId, 5); out.bits(bsMod, 3); out.bits(acMod, 3); out.bits(lfe, 1)
        // Halving frmsizecod drops its low bit, which only separates frame sizes within the same
        // bit rate.
        out.bits(frmSizeCod shr 1, 5) // bit_rate_code
        out.bits(0, 5) // reserved
        // pad to a whole byte
        val pending = out.n
        if (pending > 0) out.bits(0, 8 - pending)
        DolbyConfig(
            "ac-3", "dac3", out.out.toByteArray(),
            "ac-3", ACMOD_CHANNELS[acMod] + lfe, 1536,
        )
    }.getOrNull()

    /**
     * Sets up conversion to AAC at the track's rate, or at a half or a quarter of it, whichever
     * first is a rate AAC takes. False when none is.
     */
    private fun transcodeAudio(source: HlsSource, path: String, audio: Track): Boolean {
        val target = run {
            val from = audio.sampleRate
            var found = 0
            for (factor in intArrayOf(1, 2, 4)) {
                // The factors are tried in order 1, 2, 4, and a rate that doesn't divide evenly is
                // skipped. For example, 96000 Hz fails at 1 because it is above 48000, then gives
                // 48000 at 2, if CastMedia.RATES holds it. 88200 gives 44100.
                if (from % factor != 0) continue
                val rate = from / factor
                if (rate in 8000..48000 && rate in RATES) {
                    found = rate
                    break
                }
            }
            found
        }
        source.audioRate = target
        if (source.audioRate <= 0) {
            HlsSource.cantPrepare("AAC can't take the audio's ${audio.sampleRate} Hz")
            return false
        }
        // 1024 samples per frame fits the AAC frames that the converter produces.
        source.audioFrameTicks = 1024
        val converter = AudioTranscoder(path, audio, source.audioRate)
        source.audioConverter = converter
        CastLog.i(
            "audio: ${audio.label} ${audio.channels} ch ${audio.sampleRate} Hz converted to AAC " +
                "stereo ${source.audioRate} Hz (decoder: ${if (converter.usesFfmpeg) "FFmpeg" else "phone"})",
        )
        return true
    }

    /** Copies AAC audio as is, measuring its frame length. */
    private fun copyAacAudio(source: HlsSource, path: String, audio: Track): Boolean {
        // If the reader fails or measuring throws, the frame length falls back to 1024.
        source.audioFrameTicks = runCatching {
            TrackReader(path, audio).use { reader -> measureFrameTicks(reader.ex, source.audioRate) }
        }.getOrDefault(1024L)
        val csd0 = audio.bytes("csd-0")
        // The audio object type is the top five bits of the AudioSpecificConfig's first byte. For
        // example, 0x12 gives 2, which is AAC LC. With no csd-0, 2 is assumed.
        val objectType = if (csd0 != null && csd0.isNotEmpty()) (csd0[0].toInt() and 0xFF) shr 3 else 2
        // 31 is the escape value and 0 is not a type, so both fall back to 2. The string is only
        // logged.
        val codecs = "mp4a.40." + (if (objectType in 1..30) objectType else 2)
        CastLog.i(
            "audio: ${audio.label} copied as is, ${audio.channels} ch ${source.audioRate} Hz, " +
                "$codecs, frame ${source.audioFrameTicks}",
        )
        return true
    }

    /** Samples per frame, from the timestamps of the first frames; 1024 when they don't tell. */
    private fun measureFrameTicks(demuxer: Demux, audioRate: Int): Long {
        demuxer.seekTo(0)
        val times = ArrayList<Long>()
        // At most 200 sample times are taken, fewer when a time is negative or advance fails.
        while (times.size < 200) {
            val here = demuxer.sampleTime
            if (here < 0) break
            times += here
            if (!demuxer.advance()) break
        }
        if (times.size < 2) return 1024
        if (times.last() <= times.first()) return 1024
        // The average gap is taken from the first and last times only. For example, 48000 Hz with
        // times 0 to 4245333 µs over 200 frames gives 21333 µs per step, which is 1024 samples.
        val averageSteps = (times.last() - times.first()).toDouble() / (times.size - 1)
        val frameTicks = averageSteps * audioRate / 1_000_000
        // pick the nearest of the common AAC frame lengths
        val candidates = longArrayOf(960, 1024, 2048)
        // On equal distance, the earlier candidate stays, because only a strictly smaller
        // difference replaces it.
        var best = candidates[0]
        var bestDiff = abs(best - frameTicks)
        for (candidate in candidates) {
            val diff = abs(candidate - frameTicks)
            if (diff < bestDiff) {
                bestDiff = diff
                best = candidate
            }
        }
        return best
    }
}
