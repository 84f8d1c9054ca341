/*
 * Beam's opening onto the FFmpeg audio decoder of org.jellyfin.media3:media3-ffmpeg-decoder. The
 * decoder class is package-private, so this file lives in its package; FfmpegPcm drives it through
 * the public SimpleDecoder type.
 */
package androidx.media3.decoder.ffmpeg;

import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;

/** Creates and asks the FFmpeg audio decoder for the cast pipeline. */
public final class BeamFfmpeg {
  private BeamFfmpeg() {}

  /** A 16-bit PCM decoder for [format] whose input buffers start at [inputSize] bytes. */
  public static SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, FfmpegDecoderException>
      create(Format format, int inputSize) throws FfmpegDecoderException {
    return new FfmpegAudioDecoder(format, 16, 16, inputSize, false);
  }

  /** The channel count the decoder has found, 0 before its first output. */
  public static int channelCount(SimpleDecoder<?, ?, ?> decoder) {
    return ((FfmpegAudioDecoder) decoder).getChannelCount();
  }

  /** The sample rate the decoder has found, 0 before its first output. */
  public static int sampleRate(SimpleDecoder<?, ?, ?> decoder) {
    return ((FfmpegAudioDecoder) decoder).getSampleRate();
  }

  /** True when the FFmpeg library is loaded and has a decoder for [mime]. */
  public static boolean supports(String mime) {
    return FfmpegLibrary.supportsFormat(mime);
  }
}
