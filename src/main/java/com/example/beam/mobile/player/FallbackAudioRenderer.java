/*
 * An audio renderer that uses platform MediaCodec decoders but steps aside for some formats. It
 * reports a format unsupported when the MIME type and channel count are listed in the fallback's
 * ffmpegFormats, FFmpeg can decode the type, and the sink can't take the format directly. Every
 * other format gets the normal MediaCodec answer.
 */
package com.example.beam.mobile.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.Objects;

public final class FallbackAudioRenderer extends MediaCodecAudioRenderer {
    public final AudioFallback fallback;
    public final AudioSink sink;

    public FallbackAudioRenderer(Context context, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler handler, AudioRendererEventListener audioRendererEventListener, AudioSink audioSink, AudioFallback audioFallback) {
        super(context, mediaCodecSelector, enableDecoderFallback, handler, audioRendererEventListener, audioSink);
        Objects.requireNonNull(context, "context");
        this.sink = audioSink;
        this.fallback = audioFallback;
    }

    @Override // androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
    public final int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format) throws MediaCodecUtil.DecoderQueryException {
        Objects.requireNonNull(mediaCodecSelector, "mediaCodecSelector");
        Objects.requireNonNull(format, "format");
        String mimeType = format.sampleMimeType;
        if (mimeType != null) {
            // The lookup key is the MIME type, a "|", then the channel count, so a 6-channel track
            // ends in "|6".
            if (this.fallback.getFfmpegFormats().contains(mimeType + "|" + format.channelCount) && AudioFallbackHelpers.ffmpegDecodes(mimeType) && !this.sink.supportsFormat(format)) {
                // FORMAT_UNSUPPORTED_SUBTYPE is below handled, so track selection won't pick this
                // renderer for the track.
                return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE, 0, 0, 0);
            }
        }
        return super.supportsFormat(mediaCodecSelector, format);
    }
}
