/*
 * Builds a three-track Matroska file in the temporary folder, then runs it through the cast
 * pipeline and checks the bytes that come out against the ISO BMFF and HLS layouts. The Matroska
 * tests probe the file with Prober; two of them pair one probed audio track with a video track
 * built here from codec-specific data, and prepare an HLS source through CastPrep. The helpers
 * boxes, config and checkSegment walk the init segments and media segments box by box. The stereo
 * test stands apart and checks only the channel fold-down of AudioTranscoder.
 */
package com.example.beam.mobile.cast

import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The cast pipeline on a small Matroska file made here: a video track (key frames at 0 and 1 s,
 * one frame every 40 ms), an AC-3 and an E-AC-3 track (one frame every 32 ms), read through
 * Prober, MkvReader and CastPrep, and served by HlsSource as playlists, init segments and segments.
 */
@RunWith(RobolectricTestRunner::class)
class HlsPipelineTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * H.264 parameter sets used as the video track's csd after a start code, and without it inside
     * the expected avcC; the SPS bytes 64 00 1f after its first byte reappear in the codec string
     * avc1.64001f.
     */
    private val sps = hex("6764001facd940")
    private val pps = hex("68ebe3cb22c0")
    /**
     * One AC-3 frame padded to 48 bytes; the same bytes are every block of track 2 and every
     * sample the tests expect back from that track.
     */
    private val ac3 = bits("0000101101110111" + "0".repeat(16) + "00 011100 01000 000 111 00 00 1", 48)
    /**
     * Two E-AC-3 syncframes padded to 64 and 32 bytes, stored together as every 96-byte block of
     * track 3; the dec3 check is built from them.
     */
    private val eac3 = bits("0000101101110111 00 000 00000011111 00 11 111 1 10000", 64) +
        bits("0000101101110111 01 000 00000001111 00 11 010 0 10000 00000 0 1 0000011000000000", 32)

    @Test fun proberReadsMatroskaAudioTracks() {
        val probe = Prober.probe(mkv())!!
        assertEquals(listOf("audio/ac3", "audio/eac3"), probe.audio.map { it.mime })
        assertTrue(probe.audio.all { it.media3 && it.channels == 6 && it.sampleRate == 48000 })
        // MkvReader hands out only its own track's samples, in order, from the start again after a seek.
        val reader = TrackReader(probe.file.path, probe.audio[0])
        // Reads the sample at each time, then advances, until the extractor reports a negative
        // time at the end. 63 AC-3 frames every 32 ms give 0 to 1 984 000 µs, with no video or
        // E-AC-3 times mixed in, though the cluster interleaves all three tracks.
        val times = generateSequence { reader.ex.sampleTime.takeIf { it >= 0 }?.also { reader.read(); reader.ex.advance() } }.toList()
        assertEquals((0 until 63).map { it * 32_000L }, times)
        // After seeking back to 0, the first sample read must be the AC-3 frame again.
        reader.ex.seekTo(0)
        assertArrayEquals(ac3, reader.read())
        reader.close()
    }

    @Test fun avcAndAc3AreCopiedIntoFmp4() {
        val file = mkv()
        val audio = Prober.probe(file)!!.audio[0]
        val video = videoTrack("video/avc", "csd-0" to hex("00000001") + sps, "csd-1" to hex("00000001") + pps)
        // The Probe gives a duration of 2 500 000 µs, which sets the last segment's length in the
        // playlist; both tracks pass through unchanged (VMode.PASS, AMode.PASS).
        val hls = CastPrep(CastPlan(Probe(file, 2_500_000, video, listOf(audio)), video, VMode.PASS, audio, AMode.PASS, false)).prepare()!!
        // Before the test sets bounds, the prepared source has a single segment starting at 0.
        assertArrayEquals(longArrayOf(0), hls.bounds)
        assertTrue(hls.master(), "CHANNELS=\"6\"" in hls.master())
        assertTrue(hls.master(), "CODECS=\"avc1.64001f,ac-3\",RESOLUTION=1280x720" in hls.master())

        val vInit = hls.videoInit()!!
        val v = boxes(vInit)
        // A tkhd ends with width and height in 16.16 fixed point, so the width starts 8 bytes
        // before its end.
        assertEquals(1280 shl 16, u32(vInit, v.getValue("moov/trak/tkhd").last - 7))
        // In a version 0 mdhd, version/flags, creation and modification times come first, so the
        // timescale is at offset 12; video uses 90 000.
        assertEquals(90000, u32(vInit, v.getValue("moov/trak/mdia/mdhd").first + 12))
        // The hdlr handler type follows version/flags and pre_defined, at offset 8.
        assertEquals("vide", String(vInit, v.getValue("moov/trak/mdia/hdlr").first + 8, 4))
        assertTrue("moov/mvex/trex" in v)
        val avcC = hex("0164001fffe10007") + sps + hex("010006") + pps
        // 78 is a visual sample entry's fixed fields before its child boxes: 6 reserved, 2 for the
        // data reference index and 70 visual fields.
        assertArrayEquals(avcC, config(vInit, v, 78).getValue("avcC"))
        val aInit = hls.audioInit()!!
        val a = boxes(aInit)
        // The audio timescale is the sample rate, 48 000.
        assertEquals(48000, u32(aInit, a.getValue("moov/trak/mdia/mdhd").first + 12))
        // 28 is an audio sample entry's fixed fields: 8 like any sample entry plus 20 audio
        // fields, putting the channel count at offset 16 and the 16.16 sample rate at 24.
        val ac3Entry = config(aInit, a, 28)
        assertArrayEquals(hex("103dc0"), ac3Entry.getValue("dac3"))
        // The sample entry holds 6 channels at 48000 Hz (16.16).
        assertEquals(6, ByteBuffer.wrap(ac3Entry.getValue("fields")).getShort(16).toInt())
        assertEquals(48000 shl 16, ByteBuffer.wrap(ac3Entry.getValue("fields")).getInt(24))

        // The keyframes at 0 and 1 s bound two segments; the file lasts 2.5 s.
        hls.bounds = longArrayOf(0, 1_000_000)
        // Segments run from each bound to the next and the last one to the 2.5 s duration: 1.000
        // and 1.500 s, and the target duration 2 is 1.5 rounded up. The map URI and segment name
        // prefix come from the two arguments.
        assertEquals(
            "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
                "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-INDEPENDENT-SEGMENTS\n#EXT-X-MAP:URI=\"v.mp4\"\n" +
                "#EXTINF:1.000,\nv0.m4s\n#EXTINF:1.500,\nv1.m4s\n#EXT-X-ENDLIST\n",
            hls.playlist("v.mp4", "v"),
        )
        // Annex B frames go out length-prefixed, each segment from its key frame.
        val frame = { i: Int -> hex("00000004") + frameBytes(i).copyOfRange(4, 8) }
        // Segment 1 holds frames 25 to 49 (1 s to 1.96 s at 40 ms), with base decode time 1 s in
        // the 90 kHz timescale and sequence number index plus one. Each frame's 4-byte start code
        // is replaced by a length of 4, the bytes that follow it.
        checkSegment(hls.videoSegment(1)!!, 2, 90000, (25 until 50).map(frame), video = true)
        // Segment 0 is asked for after segment 1 and still starts at frame 0 with base 0.
        checkSegment(hls.videoSegment(0)!!, 1, 0, (0 until 25).map(frame), video = true)
        // 1 s at 1536-sample frames of 48 kHz is frame 31.25, so segment 1 starts at frame 32.
        checkSegment(hls.audioSegment(1)!!, 2, 32 * 1536, List(31) { ac3 }, video = false)
        // Once closed, the source answers a segment request with null.
        hls.close()
        assertEquals(null, hls.videoSegment(0))
    }

    @Test fun hevcParameterSetsAndEac3FramesGiveTheirConfigs() {
        val file = mkv()
        val audio = Prober.probe(file)!!.audio[1]
        // An SPS with one sub-layer, Main 10 at level 4, 1920x1080 cropped by 4, 10-bit luma and chroma.
        val rbsp = bits(
            "0000 001 1 00000010 00100000" + "0".repeat(24) + "10010000" + "0".repeat(40) + "01111000" +
                "11" + "0".repeat(14) + "0".repeat(88) + "01011010" + "1 010" + ue(1920) + ue(1080) +
                "1 1 1 1 00101" + "011 011 1", 0,
        )
        // The SPS NAL as it would appear in a stream: two header bytes, then the RBSP with
        // emulation-prevention bytes inserted.
        val spsNal = hex("4201") + preventEmulation(rbsp)
        val vps = hex("40010c01")
        val hevcPps = hex("4401c172")
        val start = hex("00000001")
        // HEVC keeps VPS, SPS and PPS together in csd-0, each after a start code.
        val video = videoTrack("video/hevc", "csd-0" to start + vps + start + spsNal + start + hevcPps)
        val hls = CastPrep(CastPlan(Probe(file, 2_000_000, video, listOf(audio)), video, VMode.PASS, audio, AMode.PASS, false)).prepare()!!
        assertTrue(hls.master(), "CODECS=\"hvc1.2.4.L120.90,ec-3\"" in hls.master())

        val vInit = hls.videoInit()!!
        val ptl = hex("022000000090000000000078")
        val hvcC = hex("01") + ptl + hex("f000fcfdfafa000017" + "03") +
            hex("a000010004") + vps + hex("a10001") + byteArrayOf(0, spsNal.size.toByte()) + spsNal + hex("a200010004") + hevcPps
        // The expected hvcC ends with the VPS, SPS and PPS arrays, each NAL copied without its
        // start code; the SPS length is taken from spsNal, so inserted emulation bytes are
        // counted.
        assertArrayEquals(hvcC, config(vInit, boxes(vInit), 78).getValue("hvcC"))
        // Substream 0: 5.1 with a dependent substream adding the channels of chan_loc 0x30.
        val aInit = hls.audioInit()!!
        // 28 again skips the audio sample entry's fixed fields, so dec3 is read from the entry's
        // child boxes.
        assertArrayEquals(hex("00c0200f0230"), config(aInit, boxes(aInit), 28).getValue("dec3"))
        hls.close()
    }

    @Test fun stereoFoldsChannelsIntoLeftAndRight() {
        // One frame of six little-endian float channels, each 0.5.
        val six = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        repeat(6) { six.putFloat(0.5f) }
        six.flip()
        // 0.5 + 0.707 × (0.5 + 0.5), halved for headroom.
        assertArrayEquals(shortArrayOf(19774, 19774), AudioTranscoder.stereo(six, 1, 6, true))
        // Two 16-bit mono samples; each comes out on both sides, 16384 as 16383 and -32768 as
        // -32767.
        val mono = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort(16384).putShort(-32768)
        mono.flip()
        assertArrayEquals(shortArrayOf(16383, 16383, -32767, -32767), AudioTranscoder.stereo(mono, 2, 1, false))
        // The expected values match input scaled to ±1 (16-bit over 32768) and output scaled by
        // 32767 and truncated toward zero: 16384 gives 0.5 and then 16383, -0.25 gives -8191, and
        // 1.5 is clamped to 32767.
        val loud = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(1.5f).putFloat(-0.25f)
        loud.flip()
        assertArrayEquals(shortArrayOf(32767, -8191), AudioTranscoder.stereo(loud, 1, 2, true))
    }

    /** One moof and mdat: sizes, trun flags against its fields, data offset at the mdat payload. */
    private fun checkSegment(seg: ByteArray, seq: Int, base: Long, samples: List<ByteArray>, video: Boolean) {
        val b = boxes(seg)
        // Exactly one traf holding tfhd, tfdt and trun, then the mdat, in this order; the linked
        // map keeps the order boxes appear in the file.
        assertEquals(listOf("moof", "moof/mfhd", "moof/traf", "moof/traf/tfhd", "moof/traf/tfdt", "moof/traf/trun", "mdat"), b.keys.toList())
        // The mfhd sequence number follows version/flags.
        assertEquals(seq, u32(seg, b.getValue("moof/mfhd").first + 4))
        val tfdt = b.getValue("moof/traf/tfdt").first
        // A version 1 tfdt holds a 64-bit base decode time, read here as two 32-bit halves after
        // version/flags.
        assertEquals(base, u32(seg, tfdt + 4).toLong() shl 32 or u32(seg, tfdt + 8).toLong())
        val trun = b.getValue("moof/traf/trun").first
        // trun flags are the low 24 bits of its first word; its first byte is the version.
        val flags = u32(seg, trun) and 0xFFFFFF
        assertEquals(if (video) 1 else 0, seg[trun].toInt())
        // 0x001 means a data offset is present; 0xF00 adds duration, size, flags and composition
        // offset for each video sample, 0x300 only duration and size for audio. Version 1 lets
        // composition offsets be signed.
        assertEquals(if (video) 0xF01 else 0x301, flags)
        assertEquals(samples.size, u32(seg, trun + 4))
        // Each present per-sample field is 4 bytes: 16 per sample for video, 8 for audio.
        val fieldBytes = Integer.bitCount(flags and 0xF00) * 4
        // trun payload: 4 bytes version/flags, 4 count, 4 data offset, then the sample table,
        // which must end exactly at the box end.
        assertEquals(b.getValue("moof/traf/trun").last + 1, trun + 12 + samples.size * fieldBytes)
        val mdat = b.getValue("mdat")
        // The data offset counts from the moof box start, 8 bytes before its payload, to the first
        // byte of the mdat payload.
        assertEquals(mdat.first, b.getValue("moof").first - 8 + u32(seg, trun + 8))
        var at = mdat.first
        // Sample size is the second field of each entry, after duration; the samples lie back to
        // back in the mdat in trun order.
        samples.forEachIndexed { i, s ->
            assertEquals(s.size, u32(seg, trun + 12 + i * fieldBytes + 4))
            assertArrayEquals(s, seg.copyOfRange(at, at + s.size))
            at += s.size
        }
        // The samples fill the mdat with nothing left over.
        assertEquals(mdat.last + 1, at)
    }

    /**
     * The file's own video track is declared V_VP8; the tests pass this 1280x720 track instead,
     * with each given buffer set under its csd key, to choose AVC or HEVC.
     */
    private fun videoTrack(mime: String, vararg csd: Pair<String, ByteArray>) =
        Track(0, mime, MediaFormat.createVideoFormat(mime, 1280, 720).apply {
            csd.forEach { (k, v) -> setByteBuffer(k, ByteBuffer.wrap(v)) }
        }, true)

    /** The boxes inside the single stsd entry, and its [entryHeader] bytes of fields before them. */
    private fun config(b: ByteArray, tree: Map<String, IntRange>, entryHeader: Int): Map<String, ByteArray> {
        val stsd = tree.getValue("moov/trak/mdia/minf/stbl/stsd")
        // The stsd entry count follows version/flags and must be 1.
        assertEquals(1, u32(b, stsd.first + 4))
        // Entries start at payload offset 8; single() fails if the walk finds anything but one
        // entry.
        val entry = boxes(b, stsd.first + 8, stsd.last + 1).values.single()
        return boxes(b, entry.first + entryHeader, entry.last + 1).mapValues { b.copyOfRange(it.value.first, it.value.last + 1) } +
            ("fields" to b.copyOfRange(entry.first, entry.first + entryHeader))
    }

    /** Each box path to its payload range; a container's boxes must fill it exactly. */
    private fun boxes(b: ByteArray, from: Int = 0, to: Int = b.size, path: String = "", out: MutableMap<String, IntRange> = linkedMapOf()): Map<String, IntRange> {
        var at = from
        while (at < to) {
            // The box size is a big-endian 32-bit value that includes the 8-byte header; the
            // 64-bit size form is not read.
            val size = u32(b, at)
            val type = String(b, at + 4, 4, Charsets.US_ASCII)
            assertTrue("$path$type: $size", size >= 8 && at + size <= to)
            // Ranges hold payloads without headers; a path seen twice keeps the later range.
            out["$path$type"] = at + 8 until at + size
            // Only these container types are walked into; every other box is a leaf, stsd
            // included, whose entries config walks itself.
            if (type in setOf("moov", "trak", "mdia", "minf", "stbl", "mvex", "moof", "traf", "dinf")) boxes(b, at + 8, at + size, "$path$type/", out)
            at += size
        }
        // Ending exactly at to shows that the boxes neither ran past nor stopped short of their
        // parent.
        assertEquals(to, at)
        return out
    }

    /**
     * Big-endian, the ByteBuffer default.
     */
    private fun u32(b: ByteArray, at: Int) = ByteBuffer.wrap(b, at, 4).int

    /**
     * A 4-byte start code then four bytes, the third being the frame index, 0 to 49.
     */
    private fun frameBytes(i: Int) = hex("000000016588") + byteArrayOf(i.toByte(), 7)

    /** The test file: video track 1, AC-3 track 2 and E-AC-3 track 3 in one cluster. */
    private fun mkv(): File {
        // 50 video frames every 40 ms (0 to 1 960) and 63 frames every 32 ms for each audio track
        // (0 to 1 984), merged by time; sortedBy is stable, so at equal times video comes before
        // track 2 and track 2 before track 3.
        val blocks = ((0 until 50).map { it * 40 to 1 } + (0 until 63).flatMap { listOf(it * 32 to 2, it * 32 to 3) })
            .sortedBy { it.first }.map { (ms, track) ->
                val data = when (track) { 1 -> frameBytes(ms / 40); 2 -> ac3; else -> eac3 }
                // Audio blocks are all key frames; video ones only at whole seconds, frames 0 and
                // 25.
                val key = if (track != 1 || ms % 1000 == 0) 0x80 else 0
                // Block header: the track number with its high bit set, a 16-bit time in ms (at
                // most 1 984, so it fits), then the flags byte.
                el(0xA3, byteArrayOf((0x80 or track).toByte(), (ms shr 8).toByte(), ms.toByte(), key.toByte()) + data)
            }
        // Both audio tracks declare 6 channels at 48 000 Hz, which the Prober test reads back.
        fun audio(n: Int, codec: String) = el(0xAE, uint(0xD7, n), uint(0x83, 2), el(0x86, codec.toByteArray()),
            el(0xE1, el(0xB5, ByteBuffer.allocate(8).putDouble(48000.0).array()), uint(0x9F, 6)))
        val segment = el(0x18538067,
            el(0x1549A966, uint(0x2AD7B1, 1_000_000), el(0x4489, ByteBuffer.allocate(8).putDouble(2000.0).array())),
            el(0x1654AE6B,
                el(0xAE, uint(0xD7, 1), uint(0x83, 1), el(0x86, "V_VP8".toByteArray()), el(0xE0, uint(0xB0, 1280), uint(0xBA, 720))),
                audio(2, "A_AC3"), audio(3, "A_EAC3")),
            el(0x1F43B675, uint(0xE7, 0), *blocks.toTypedArray()))
        // An EBML header with doc type matroska, followed by the segment.
        return tmp.newFile("movie.mkv").apply { writeBytes(el(0x1A45DFA3, el(0x4282, "matroska".toByteArray())) + segment) }
    }

    /** Bytes from a string of bit digits (spaces ignored), zero-padded to at least [size] bytes. */
    private fun bits(s: String, size: Int): ByteArray {
        val d = s.replace(" ", "")
        // Byte i takes digits 8i to 8i+7, zero-padded on the right, and bytes past the string's
        // end are zero: bits("101", 2) gives A0 00.
        return ByteArray(maxOf(size, (d.length + 7) / 8)) { i -> d.drop(8 * i).take(8).padEnd(8, '0').toInt(2).toByte() }
    }

    /**
     * Unsigned Exp-Golomb code as bit digits: v+1 in binary, after one fewer zeros than its
     * length; ue(1920) is ten zeros then 11110000001.
     */
    private fun ue(v: Int): String = Integer.toBinaryString(v + 1).let { "0".repeat(it.length - 1) + it }

    private fun preventEmulation(rbsp: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var zeros = 0
        for (b in rbsp) {
            // After two zero bytes, a byte of 0 to 3 gets 03 inserted before it and the zero count
            // restarts, so 00 00 01 becomes 00 00 03 01 and no start code appears inside the NAL.
            if (zeros >= 2 && (b.toInt() and 0xFF) <= 3) { out.write(3); zeros = 0 }
            out.write(b.toInt())
            // The count then includes this byte, so a 00 written after an inserted 03 starts a new
            // run of one.
            zeros = if (b.toInt() == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }
}
