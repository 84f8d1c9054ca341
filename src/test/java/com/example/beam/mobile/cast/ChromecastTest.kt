package com.example.beam.mobile.cast

import android.os.Looper
import androidx.mediarouter.media.MediaRouter
import beamtv.BeamTv
import com.example.beam.mobile.data.BeamStore
import com.example.beam.mobile.data.DlState
import com.example.beam.mobile.data.Download
import com.example.beam.mobile.data.Downloads
import com.example.beam.mobile.ui.CastBridge
import com.example.beam.mobile.ui.TvRemoteItem
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaStatus
import java.io.File
import java.nio.ByteBuffer
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import phone.CastSide
import phone.Chromecast
import phone.PhoneCastContext
import phone.PhoneCastDevice
import phone.PhoneCastSession
import phone.PhoneMediaExtractor
import phone.PhoneRemoteMediaClient
import phone.PhoneSession
import phone.PhoneSessionManager

/**
 * Casting a download to the stand-in Chromecast as the user does it, on the stand-in phone's Cast
 * side and media extractor (stubs/phone): the Cast action, the Chromecast in the picker, the pick
 * (ui/CastPickerContent), the remote; the stand-in Beam TV takes the progress. The media are made here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneMediaExtractor::class, PhoneCastContext::class, PhoneSessionManager::class, PhoneSession::class,
    PhoneCastSession::class, PhoneCastDevice::class, PhoneRemoteMediaClient::class])
class ChromecastTest {
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var beamTv: BeamTv
    private lateinit var tv: Chromecast
    private val messages: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val listening = CoroutineScope(Dispatchers.Unconfined).launch { BeamStore.messages.collect { messages += it } }

    @Before fun setUp() {
        CastManager.app = RuntimeEnvironment.getApplication()
        // Each test has a new phone: the routers and Cast context of the one before go.
        MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
        Chromecasts.router = null
        Chromecasts.castContext = null
        CastSide.reset()
        Downloads.app = CastManager.app
        // The Chromecast on the phone's network, at this machine's address there.
        tv = CastSide.chromecasts.firstOrNull() ?: Chromecast("Bedroom TV", lanAddress()).also { CastSide.chromecasts += it }
        tv.fetched.clear()
        val library = tmp.newFolder("library")
        File(library, "movies").mkdir()
        File(library, "movies/Film (2001).mp4").writeBytes(ByteArray(16))
        beamTv = BeamTv(library, port = 0).start()
    }

    @After fun tearDown() {
        CastManager.active?.let { CastManager.finish(it, false, true) }
        listening.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        beamTv.stop()
    }

    @Test fun anMp4PlaysFromItsResumePointFollowsTheRemoteAndIsWatchedPast90Percent() {
        val d = cast(mp4(), posMs = 5_000)
        awaitMain { CastManager.now.value?.phase == CastPhase.PLAYING }
        // The Chromecast fetched the file itself, whole, and plays it from where the download was left.
        assertTrue(CastManager.active!!.plan!!.direct)
        assertEquals(listOf("video.mp4"), tv.fetched)
        assertTrue(tv.positionMs.toString(), tv.positionMs in 5_000..7_000)
        // Progress reaches the Beam TV, every 10 s while it plays.
        awaitMain { (history(beamTv.base, d.key)?.optInt("prog") ?: 0) > 25 }

        TvRemoteItem.castAction("toggle", null)
        awaitMain { tv.state == MediaStatus.PLAYER_STATE_PAUSED && CastManager.now.value?.phase == CastPhase.PAUSED }
        TvRemoteItem.castAction("seek", 17_000)
        awaitMain { tv.positionMs == 17_000L }
        TvRemoteItem.castAction("toggle", null)
        // Past 90 % of the 20 s, and before the end: watched here and on the Beam TV, and the Chromecast stops.
        awaitMain { CastManager.active == null }
        assertTrue(Downloads.find(d.key)!!.watched)
        assertTrue(Downloads.find(d.key)!!.posMs.toString(), Downloads.find(d.key)!!.posMs in 18_001 until 19_500)
        assertNull(CastSide.session)
        assertFalse(tv.hasMedia)
        awaitMain { history(beamTv.base, d.key)?.optBoolean("w") == true }
        assertTrue(messages.toString(), messages.isEmpty())
    }

    @Test fun anMkvGoesAsHlsThatTheChromecastFetchesWholeAndStopEndsTheSession() {
        cast(mkv(keyframes = true), posMs = 0)
        awaitMain { CastManager.now.value?.phase == CastPhase.PLAYING }
        val plan = CastManager.active!!.plan!!
        assertEquals(listOf(false, VMode.PASS, AMode.PASS, "audio/mp4a-latm"), listOf(plan.direct, plan.vMode, plan.aMode, plan.audio?.mime))
        // The playlists and init segments, then the segments the key frames at 0, 4 and 8 s start.
        val segments = (0..2).flatMap { listOf("v$it.m4s", "a$it.m4s") }
        awaitMain { tv.fetched.size == 5 + segments.size }
        assertEquals(listOf("master.m3u8", "video.m3u8", "audio.m3u8", "vinit.mp4", "ainit.mp4"), tv.fetched.take(5))
        assertEquals(segments.toSet(), tv.fetched.drop(5).toSet())

        TvRemoteItem.castAction("stop", null)
        assertNull(CastManager.active)
        assertNull(CastSide.session)
        assertFalse(tv.hasMedia)
        assertTrue(CastServer.titles.isEmpty())
        assertTrue(messages.toString(), messages.isEmpty())
    }

    @Test fun aSegmentThePhoneCannotServeGivesTheMessage() {
        // With no key frame, the phone makes no video segment and answers 404.
        cast(mkv(keyframes = false), posMs = 0)
        awaitMain { CastManager.active == null }
        assertEquals(listOf("Bedroom TV couldn't play this file (error 301 · SEGMENT_NETWORK · ${MediaError.ERROR_REASON_GENERIC_LOAD_ERROR})."), messages)
        assertNull(CastSide.session)
    }

    /** The Cast action on the finished download, the Chromecast in the picker, and its pick. */
    private fun cast(file: File, posMs: Long): Download {
        val d = Download(
            "movie:Film (2001)", beamTv.base, false, "Film", "2001", "", 0, 0, "", "", "", false, 0, file.length(),
            file.length(), DlState.DONE, "", file.path, 0, posMs, 0, false, 0, false,
        )
        Downloads.items.value = listOf(d)
        // A DLNA search stands running, so none goes out from here (DlnaCastTest).
        Dlna.job = Job()
        CastManager.pick(d)
        awaitMain { CastManager.devices.value.any { it.name == tv.name } }
        val item = CastManager.devices.value.first { it.name == tv.name }
        assertEquals("Chromecast · Google Cast", item.detail)
        CastBridge.castTo(item)
        return d
    }

    /** 20 s of H.264 every 40 ms, a key frame each second, in an MP4 with its moov first. */
    private fun mp4(): File {
        val frames = List(500) { frame(it, it % 25 == 0) }
        fun moov(offset: Int) = Box().apply {
            box("moov") {
                full("mvhd", 0, 0) { u32(0); u32(0); u32(1000); u32(20_000); u32(0x10000); u16(0x100); zeros(10); matrix(); zeros(24); u32(2) }
                box("trak") {
                    full("tkhd", 0, 3, VideoTkhdBody(320, 180))
                    box("mdia") {
                        full("mdhd", 0, 0) { u32(0); u32(0); u32(1000); u32(20_000); u16(0x55c4); u16(0) }
                        full("hdlr", 0, 0, hdlr("vide", "Video"))
                        box("minf") {
                            full("vmhd", 0, 1, zeros8)
                            box("dinf", dinf)
                            box("stbl") {
                                full("stsd", 0, 0, VideoMoovBody(VideoConfig("avc1", "avcC", "avc1.42c00c", hex(AVCC)), 320, 180, 2))
                                full("stts", 0, 0) { u32(1); u32(500); u32(40) }
                                full("stss", 0, 0) { u32(20); repeat(20) { u32(it * 25L + 1) } }
                                full("stsc", 0, 0) { u32(1); u32(1); u32(500); u32(1) }
                                full("stsz", 0, 0) { u32(0); u32(500); frames.forEach { u32(it.size.toLong()) } }
                                full("stco", 0, 0) { u32(1); u32(offset.toLong()) }
                            }
                        }
                    }
                }
            }
        }.toByteArray()
        val ftyp = Box().apply { ftyp() }.toByteArray()
        val mdat = Box().apply { box("mdat") { frames.forEach(::bytes) } }.toByteArray()
        return tmp.newFile("film.mp4").apply { writeBytes(ftyp + moov(ftyp.size + moov(0).size + 8) + mdat) }
    }

    /** 10 s of H.264 every 40 ms (a key frame each second, if [keyframes]) and of stereo AAC at 48 kHz, in Matroska. */
    private fun mkv(keyframes: Boolean): File {
        val blocks = ((0 until 250).map { it * 40 to 1 } + (0 until 468).map { it * 64 / 3 to 2 }).sortedBy { it.first }.map { (ms, n) ->
            val key = n == 2 || keyframes && ms % 1000 == 0
            el(0xA3, byteArrayOf((0x80 or n).toByte(), (ms shr 8).toByte(), ms.toByte(), if (key) -0x80 else 0) +
                if (n == 1) frame(ms / 40, key) else ByteArray(6) { 0x21 })
        }
        fun track(n: Int, codec: String, config: String, settings: ByteArray) =
            el(0xAE, uint(0xD7, n), uint(0x83, n), el(0x86, codec.toByteArray()), el(0x63A2, hex(config)), settings)
        val segment = el(0x18538067,
            el(0x1549A966, uint(0x2AD7B1, 1_000_000), el(0x4489, ByteBuffer.allocate(8).putDouble(10_000.0).array())),
            el(0x1654AE6B,
                track(1, "V_MPEG4/ISO/AVC", AVCC, el(0xE0, uint(0xB0, 320), uint(0xBA, 180))),
                track(2, "A_AAC", "1190", el(0xE1, el(0xB5, ByteBuffer.allocate(8).putDouble(48000.0).array()), uint(0x9F, 2)))),
            el(0x1F43B675, uint(0xE7, 0), *blocks.toTypedArray()))
        return tmp.newFile("film.mkv").apply { writeBytes(el(0x1A45DFA3, el(0x4282, "matroska".toByteArray())) + segment) }
    }

    /** Frame [i] as one length-prefixed NAL unit: an IDR slice for a key frame. */
    private fun frame(i: Int, key: Boolean) = byteArrayOf(0, 0, 0, 2, if (key) 0x65 else 0x41, i.toByte())

    private companion object {
        /** The avcC of a 320x180 H.264 stream (Constrained Baseline): its SPS and PPS. */
        const val AVCC = "0142c00cffe100176742c00cda05067e7c0440000003004000000c83c50aa801000468ce0fc8"
    }
}
