/*
 * Helpers for a casting pipeline: list the audio tracks of a Matroska file, decide whether a track
 * can be resampled to an AAC rate, build codec configuration (a dec3 record from E-AC-3 frames, an
 * avcC record and codec strings for H.264 and HEVC), write fragmented MP4 segments, find the local
 * address facing a receiver, and show the ongoing casting notification. The functions are
 * independent and share no mutable state. The only shared value is CastManager.now: notice reads
 * it for its text, and refreshNotice posts only while it is non-null.
 */
@file:JvmName("CastMedia")

package com.example.beam.mobile.cast

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.os.Build
import androidx.media3.common.Format
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.math.min

fun audioTracks(file: File): ArrayList<Track> =
    MkvReader(file.path, -1).use { reader ->
        reader.outputs.values.map { it.format }.mapIndexedNotNullTo(ArrayList()) { index, fmt ->
            val mime = fmt?.sampleMimeType
            if (fmt == null || mime == null || !mime.startsWith("audio/")) null
            else Track(index, mime, mediaFormat(fmt, mime), true)
        }
    }

/** True when the sample rate divides by 1, 2 or 4 into an AAC rate and the track can be decoded. */
fun canConvert(t: Track): Boolean {
    val sampleRate = t.sampleRate
    // Divisors are tried in order, and the first one that gives an in-range rate found in RATES
    // decides the answer. For example, 88200 gives 88200 with divisor 1 (too high) and then 44100
    // with divisor 2, so the decoder check runs for 44100. A rate such as 7000 matches nothing and
    // reaches the final false.
    for (divisor in intArrayOf(1, 2, 4)) {
        if (sampleRate % divisor == 0) {
            val rate = sampleRate / divisor
            if (rate in 8000..48000 && RATES.indexOf(rate) >= 0) {
                return rate > 0 && (Prober.hasDecoder(t) || Prober.ffmpegDecodes(t))
            }
        }
    }
    return false
}

/**
 * canConvert only tests membership in this table, so its order does not matter there.
 */
@JvmField
val RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
/**
 * Indexed by the 3-bit acmod field. eac3 adds lfeon to the looked-up value to get the channel
 * count.
 */
@JvmField
val ACMOD_CHANNELS = intArrayOf(2, 1, 2, 3, 3, 4, 4, 5)
/**
 * Indexed by the 2-bit field read as fscod when it is 0 to 2. HALF_RATES is used instead when that
 * field is 3, and BLOCKS gives the audio blocks per frame, each of 256 samples.
 */
@JvmField
val SAMPLE_RATES = intArrayOf(48000, 44100, 32000)
@JvmField
val HALF_RATES = intArrayOf(24000, 22050, 16000)
@JvmField
val BLOCKS = intArrayOf(1, 2, 3, 6)

/** Builds a dec3 box from the headers of Dolby Digital Plus sync frames. */
fun eac3(frames: ByteArray): DolbyConfig? = runCatching {
    // One entry per independent substream id. deps and chanLoc accumulate from the dependent
    // frames that follow it.
    data class Sub(val fscod: Int, val bsid: Int, val acmod: Int, val lfeon: Int) {
        var deps = 0
        var chanLoc = 0
    }
    val subs = linkedMapOf<Int, Sub>()
    var dataRate = 0L
    var frameSamples = 0L
    var offset = 0
    var lastIndependent: Sub? = null
    // Frames are walked back to back and parsing stops at the first position that lacks the 0x0B
    // 0x77 sync word or has fewer than 6 bytes left.
    while (offset + 6 <= frames.size &&
        (frames[offset].toInt() and 0xFF) == 0x0B &&
        (frames[offset + 1].toInt() and 0xFF) == 0x77
    ) {
        val header = frames.copyOfRange(offset, min(frames.size, offset + 64))
        val reader = BitReader(header)
        reader.skip(16)
        val type = reader.bits(2); val substream = reader.bits(3); val words = reader.bits(11)
        val fscod = reader.bits(2)
        val sampleRate: Int; val blocks: Int
        // When fscod is 3, the 2-bit code is capped at 2 so that a value of 3 cannot index past
        // HALF_RATES. The block count is then fixed at 6.
        if (fscod == 3) { sampleRate = HALF_RATES[reader.bits(2).coerceAtMost(2)]; blocks = 6 }
        else { sampleRate = SAMPLE_RATES[fscod]; blocks = BLOCKS[reader.bits(2)] }
        val acmod = reader.bits(3); val lfeon = reader.bit(); val bsid = reader.bits(5)
        // words + 1 counts 16-bit words. For example, words = 767 gives a 1536-byte frame.
        val bytes = (words + 1) * 2
        val samples = blocks * 256
        // Adds this frame's rate in bits per second: 1536 bytes at 48000 Hz with 6 blocks (1536
        // samples) adds 8*1536*48000/1536 = 384000.
        dataRate += 8L * bytes * sampleRate / samples
        // Dependent frames change only the most recent independent substream. A dependent frame
        // that arrives before any independent one is parsed but ignored. When its channel-map flag
        // is set, the 16-bit map is shifted right by 5 and masked to 9 bits, then ORed into
        // chanLoc.
        if (type == 1) {
            reader.skip(5) // dialnorm
            if (reader.bit() == 1) reader.skip(8) // compr
            if (acmod == 0) { reader.skip(5); if (reader.bit() == 1) reader.skip(8) } // dialnorm2, compr2
            lastIndependent?.let { parent ->
                parent.deps++
                if (reader.bit() == 1) parent.chanLoc = parent.chanLoc or ((reader.bits(16) shr 5) and 0x1FF)
            }
        } else {
            // getOrPut keeps the first frame's fields for each substream id, so later frames with
            // the same id only make it current again. A half-rate stream is stored as fscod 3.
            lastIndependent = subs.getOrPut(substream) { Sub(if (fscod == 3) 3 else fscod, bsid, acmod, lfeon) }
            if (substream == 0) frameSamples += samples
        }
        offset += bytes
        if (bytes <= 0) break
    }
    // Returns null when no independent frame was found. Any exception thrown while parsing also
    // ends as null through getOrNull.
    if (subs.isEmpty()) return@runCatching null
    val output = BitWriter()
    // Records the rate sum in thousands, clamped to 13 bits (at most 8191), followed by the
    // substream count minus one in 3 bits.
    output.bits((dataRate / 1000).toInt().coerceIn(0, 8191), 13)
    output.bits(subs.size - 1, 3)
    subs.values.forEach {
        output.bits(it.fscod, 2); output.bits(it.bsid, 5); output.bits(0, 1); output.bits(0, 1)
        output.bits(0, 3); output.bits(it.acmod, 3); output.bits(it.lfeon, 1); output.bits(0, 3)
        // The dependent count is capped at 15 to fit 4 bits. The 9-bit chanLoc is written only
        // when dependents exist; otherwise a single zero bit is written.
        output.bits(if (it.deps > 15) 15 else it.deps, 4)
        if (it.deps > 0) output.bits(it.chanLoc, 9) else output.bits(0, 1)
    }
    val base = subs.values.first(); val remainder = output.n
    // When remainder is positive, pads with 8 - remainder zero bits.
    if (remainder > 0) output.bits(0, 8 - remainder)
    // Channels come from the first substream. For example, acmod 7 with lfeon 1 gives 5 + 1 = 6.
    // The sample count falls back to 1536 when no substream-0 frame was counted.
    DolbyConfig(
        "ec-3", "dec3", output.out.toByteArray(), "ec-3",
        ACMOD_CHANNELS[base.acmod] + base.lfeon, if (frameSamples > 0) frameSamples else 1536,
    )
}.getOrNull()

/**
 * Data that is not Annex B, is longer than 6 bytes and starts with 1 is taken as a finished avcC
 * and returned unchanged. Otherwise SPS and PPS units are gathered from the first frame and then
 * from codecPrivate, and a new record is built. Duplicates from the two sources are kept.
 */
fun avc(codecPrivate: ByteArray?, firstFrame: ByteArray?): VideoConfig? {
    if (codecPrivate == null) return null
    if (!isAnnexB(codecPrivate) && codecPrivate.size > 6 && codecPrivate[0].toInt() == 1) {
        return VideoConfig("avc1", "avcC", avcCodecs(codecPrivate[1], codecPrivate[2], codecPrivate[3]), codecPrivate)
    }
    fun isSps(data: ByteArray) = data.size >= 4 && (data[0].toInt() and 0x1F) == 7
    fun isPps(data: ByteArray) = data.isNotEmpty() && (data[0].toInt() and 0x1F) == 8
    val nals = firstFrame?.let(::split).orEmpty() + split(codecPrivate)
    val sps = nals.filter(::isSps); val pps = nals.filter(::isPps)
    if (sps.isEmpty() || pps.isEmpty()) return null
    val output = ByteArrayOutputStream()
    // Profile, compatibility and level are copied from bytes 1 to 3 of the first SPS. They are
    // followed by 0xFF and by 0xE0 combined with the SPS count.
    output.write(1); output.write(sps[0][1].toInt() and 255); output.write(sps[0][2].toInt() and 255)
    output.write(sps[0][3].toInt() and 255); output.write(0xFF); output.write(0xE0 or sps.size)
    for (item in sps) { output.write(item.size shr 8); output.write(item.size and 255); output.write(item) }
    output.write(pps.size)
    for (item in pps) { output.write(item.size shr 8); output.write(item.size and 255); output.write(item) }
    return VideoConfig("avc1", "avcC", avcCodecs(sps[0][1], sps[0][2], sps[0][3]), output.toByteArray())
}

/**
 * Detects a 3-byte or a 4-byte start code at offset 0 only.
 */
fun isAnnexB(data: ByteArray) =
    data.size >= 3 && data[0].toInt() == 0 && data[1].toInt() == 0 && data[2].toInt() == 1 ||
        data.size >= 4 && data[0].toInt() == 0 && data[1].toInt() == 0 && data[2].toInt() == 0 && data[3].toInt() == 1

/**
 * Bytes before the first start code are dropped because start stays -1 until a code is seen. Empty
 * units between adjacent codes are skipped. For example, 00 00 01 67 AA 00 00 00 01 68 BB yields
 * [67 AA] and [68 BB].
 */
fun split(bytes: ByteArray): ArrayList<ByteArray> {
    val out = ArrayList<ByteArray>(); var start = -1; var index = 0
    while (index + 2 < bytes.size) {
        val length = when {
            bytes[index].toInt() == 0 && bytes[index + 1].toInt() == 0 && bytes[index + 2].toInt() == 1 -> 3
            index + 3 < bytes.size && bytes[index].toInt() == 0 && bytes[index + 1].toInt() == 0 &&
                bytes[index + 2].toInt() == 0 && bytes[index + 3].toInt() == 1 -> 4
            else -> 0
        }
        if (length > 0) {
            if (start >= 0 && index > start) out += bytes.copyOfRange(start, index)
            index += length; start = index
        } else index++
    }
    // The last unit runs to the end of the array, because the scan stops 2 bytes short of it.
    if (start in 0 until bytes.size) out += bytes.copyOfRange(start, bytes.size)
    return out
}

/** Joins NAL units, each preceded by its 4-byte big-endian length. */
fun lengthPrefixed(nals: ArrayList<ByteArray>): ByteArray {
    val output = ByteArrayOutputStream(nals.sumOf { it.size + 4 })
    for (item in nals) {
        val length = item.size
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the shifts alone produce
        // the big-endian bytes.
        output.write(length ushr 24); output.write(length ushr 16)
        output.write(length ushr 8); output.write(length)
        output.write(item)
    }
    return output.toByteArray()
}

/**
 * For example, bytes 0x64, 0x00, 0x28 give "avc1.640028". Locale.US keeps the digits ASCII.
 */
fun avcCodecs(profile: Byte, constraints: Byte, level: Byte) =
    "avc1.%02x%02x%02x".format(
        java.util.Locale.US, profile.toInt() and 255,
        constraints.toInt() and 255, level.toInt() and 255,
    )

/**
 * A negative (unset) sample rate or channel count becomes 0. Each initialization blob becomes
 * csd-0, csd-1 and so on in order. Optional keys are set only when the value is positive or
 * non-null.
 */
fun mediaFormat(format: Format, mime: String): MediaFormat {
    val media = MediaFormat.createAudioFormat(
        mime, format.sampleRate.takeIf { it >= 0 } ?: 0,
        format.channelCount.takeIf { it >= 0 } ?: 0,
    )
    format.initializationData.forEachIndexed { index, data ->
        media.setByteBuffer("csd-$index", ByteBuffer.wrap(data))
    }
    format.maxInputSize.takeIf { it > 0 }?.let { media.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, it) }
    format.bitrate.takeIf { it > 0 }?.let { media.setInteger(MediaFormat.KEY_BIT_RATE, it) }
    format.language?.let { media.setString(MediaFormat.KEY_LANGUAGE, it) }
    return media
}

/** Builds the hvc1 codec string from an HEVC decoder configuration record. */
fun hevcCodecs(hvcc: ByteArray): String {
    // Needs at least 12 bytes. For example, byte 0 = 0x01, bytes 1-4 = 60 00 00 00, byte 11 = 93
    // and byte 5 = 0x90 with the rest zero give "hvc1.1.6.L93.90". The 32-bit reversal turns
    // 0x60000000 into 6, and trailing zero constraint bytes are left out.
    val space = (hvcc[0].toInt() and 0xFF) shr 6
    val tier = (hvcc[0].toInt() shr 5) and 1
    val profile = hvcc[0].toInt() and 0x1F
    val compatibility = ((hvcc[1].toInt() and 0xFF) shl 24) or
        ((hvcc[2].toInt() and 0xFF) shl 16) or ((hvcc[3].toInt() and 0xFF) shl 8) or
        (hvcc[4].toInt() and 0xFF)
    val level = hvcc[11].toInt() and 0xFF
    val constraints = (5..10).map { hvcc[it].toInt() and 0xFF }
    return buildString {
        append("hvc1.")
        if (space > 0) append(('A' + space - 1))
        append(profile); append('.')
        append(Integer.toHexString(Integer.reverse(compatibility)).uppercase(java.util.Locale.US))
        append('.'); append(if (tier == 1) 'H' else 'L'); append(level)
        constraints.indexOfLast { it != 0 }.let { last ->
            if (last >= 0) for (index in 0..last) {
                append('.'); append(Integer.toHexString(constraints[index]).uppercase(java.util.Locale.US))
            }
        }
    }
}

/**
 * refreshNotice posts under this fixed id, so each call replaces the previous notification.
 */
const val NOTICE_ID = 52

/** Local interface address used to reach [host], without any scope suffix. */
fun localAddressFor(host: String): String? = runCatching {
    // Connecting a UDP socket sends no packet but makes the OS pick the route and its local
    // address; port 9 is just a fixed value. Wildcard and loopback results, as well as lookup
    // failures, give null. An IPv6 zone such as "fe80::1%wlan0" is cut to "fe80::1".
    DatagramSocket().use { datagram ->
        datagram.connect(InetAddress.getByName(host), 9)
        val address = datagram.localAddress
            .takeIf { it != null && !it.isAnyLocalAddress && !it.isLoopbackAddress }
        address?.hostAddress?.substringBefore('%')
    }
}.getOrNull()

/** One fragmented MP4 segment: moof then mdat. The moof is built twice so the
 *  trun data offset can point past its own size and mdat's 8-byte header. */
fun segment(sequence: Int, base: Long, frames: List<FSample>, video: Boolean): ByteArray {
    fun moof(dataOffset: Int) = Box().apply {
        box("moof", MoofBody(sequence, video, base, frames, dataOffset))
    }.toByteArray()
    // The data offset is a fixed-width int32, so building with 0 gives the same size as the final
    // box. Adding 8 for the mdat header makes the offset point at the first sample byte.
    val header = moof(0)
    val offset = header.size + 8
    val boxes = moof(offset)
    val mdatPayload = frames.fold(0) { sum, s -> sum + s.data.size }
    return ByteArrayOutputStream(boxes.size + 8 + mdatPayload).also { out ->
        out.write(boxes)
        // The mdat size is 32-bit big-endian and includes its 8-byte header.
        val mdatSize = 8 + mdatPayload
        out.write(mdatSize ushr 24); out.write(mdatSize ushr 16)
        out.write(mdatSize ushr 8); out.write(mdatSize)
        out.write("mdat".toByteArray(Charsets.US_ASCII))
        frames.forEach { out.write(it.data) }
    }.toByteArray()
}

/** Ongoing casting notification with a Stop action. */
fun notice(context: Context): Notification {
    // When nothing is casting, generic title and text are used. Request codes 0 and 1 keep the two
    // PendingIntents distinct. If there is no launch intent, open is null and tapping the
    // notification does nothing.
    val now = CastManager.now.value
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
    val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    val open = launch?.let { PendingIntent.getActivity(context, 0, it, flags) }
    val stop = PendingIntent.getService(
        context, 1,
        Intent(context, CastService::class.java).setAction(CastService.STOP), flags,
    )
    val builder = Notification.Builder(context, "casting")
        .setSmallIcon(android.R.drawable.ic_menu_upload)
        .setContentTitle(now?.title ?: "Casting")
        .setContentText(now?.let { "Casting to ${it.device}" } ?: "Casting from Beam Mobile")
        .setOngoing(true).setOnlyAlertOnce(true)
        .setContentIntent(open)
        .addAction(Notification.Action.Builder(null, "Stop", stop).build())
    // On API 31 and higher, FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead of
    // letting the system defer it.
    if (Build.VERSION.SDK_INT >= 31) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }
    return builder.build()
}

fun refreshNotice(ctx: Context) {
    // Does nothing when nothing is casting, so a stopped session is not posted again. Any
    // exception thrown while posting is swallowed.
    if (CastManager.now.value == null) return
    runCatching {
        ctx.getSystemService(NotificationManager::class.java)
            ?.notify(NOTICE_ID, notice(ctx))
    }
}
