/*
 * Part of the stand-in phone (stubs/phone, README): the decoders the phone has for the formats of
 * the stand-in library (stubs/beam-tv/make-sample-library.sh: H.264 video, AAC audio), lent to
 * Robolectric's MediaCodec stand-in so that the in-app player plays and reports its position. They
 * decode nothing: a video frame goes out as it came in (the phone has no screen to show it on), an
 * AAC frame comes out as its 1024 samples of silence per channel, so the audio clock runs as it
 * would. The phone has no other decoder, no FFmpeg native library and no Google Play services.
 */
package phone

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.MediaCrypto
import android.view.Surface
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer

object Decoders {
    private const val AAC_FRAME = 1024

    /** Lists the decoders on the phone and hands their work to ShadowMediaCodec. */
    fun lend() {
        add("c2.phone.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, 2 shl 20, 2 shl 20, video(), ShadowMediaCodec.CodecConfig.Codec { i, o -> o.put(i) })
        add("c2.phone.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, 64 shl 10, AAC_FRAME * 8 * 2, emptyArray(), Silence())
    }

    private fun add(name: String, mime: String, inSize: Int, outSize: Int, levels: Array<CodecProfileLevel>, codec: ShadowMediaCodec.CodecConfig.Codec) {
        val caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setProfileLevels(levels)
        if (mime.startsWith("video/")) caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(true).setCapabilities(caps.build()).build())
        // By name for players that pick from the list, by type for MediaCodec.createDecoderByType.
        val config = ShadowMediaCodec.CodecConfig(inSize, outSize, codec)
        ShadowMediaCodec.addDecoder(name, config)
        ShadowMediaCodec.addDecoder(mime, config)
    }

    /** H.264 Baseline, Main and High up to level 5.1, as a phone's decoder lists them. */
    private fun video() = arrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
        CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCProfileConstrainedHigh)
        .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel51 } }.toTypedArray()

    /** An AAC frame in, its samples (16-bit PCM, silent) out, for the channels it was configured with. */
    private class Silence : ShadowMediaCodec.CodecConfig.Codec {
        @Volatile private var channels = 2

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceIn(1, 8)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val frame = input.remaining() > 0
            input.position(input.limit())
            if (frame) output.put(ByteArray(AAC_FRAME * channels * 2))
        }
    }
}
