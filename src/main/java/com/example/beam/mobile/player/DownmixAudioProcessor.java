/*
 * An audio processor that downmixes 16-bit PCM with more channels than a caller-supplied limit
 * down to that limit, using AudioFallbackHelpers.downmixMatrix. onConfigure decides whether the
 * processor is active. queueInput lazily rebuilds the matrix and a one-frame scratch array
 * whenever the configured channel counts change, and onReset clears them so the next buffer
 * rebuilds.
 */
package com.example.beam.mobile.player;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.jvm.functions.Function0;

public final class DownmixAudioProcessor extends BaseAudioProcessor {
    public final Function0 channelLimit;
    public float[] frame;
    public float[] matrix;
    public int matrixIn;
    public int matrixOut;

    public DownmixAudioProcessor(Function0 channelLimit) {
        this.channelLimit = channelLimit;
        this.matrix = new float[0];
        this.frame = new float[0];
    }

    @Override // androidx.media3.common.audio.BaseAudioProcessor
    public final AudioFormat onConfigure(AudioFormat format) {
        // The limit is read fresh on every configure. Returning NOT_SET leaves the processor
        // inactive, so non-16-bit encodings, inputs already within the limit and counts the matrix
        // can't handle pass through unchanged.
        int limit = ((Number) this.channelLimit.invoke()).intValue();
        if (format.encoding != C.ENCODING_PCM_16BIT || format.channelCount <= limit || AudioFallbackHelpers.downmixMatrix(format.channelCount, limit) == null) {
            return AudioFormat.NOT_SET;
        }
        return new AudioFormat(format.sampleRate, limit, C.ENCODING_PCM_16BIT);
    }

    @Override // androidx.media3.common.audio.BaseAudioProcessor
    public final void onReset() {
        this.matrix = new float[0];
        this.frame = new float[0];
        this.matrixIn = 0;
        this.matrixOut = 0;
    }

    @Override // androidx.media3.common.audio.AudioProcessor
    public final void queueInput(ByteBuffer byteBuffer) {
        int inChannels = this.inputAudioFormat.channelCount;
        int outChannels = this.outputAudioFormat.channelCount;
        if (this.matrixIn != inChannels || this.matrixOut != outChannels) {
            float[] downmixMatrix = AudioFallbackHelpers.downmixMatrix(inChannels, outChannels);
            // An all-zero matrix outputs silence instead of failing.
            if (downmixMatrix == null) {
                downmixMatrix = new float[inChannels * outChannels];
            }
            this.matrix = downmixMatrix;
            this.frame = new float[inChannels];
            this.matrixIn = inChannels;
            this.matrixOut = outChannels;
        }
        ByteBuffer input = byteBuffer.slice().order(ByteOrder.nativeOrder());
        // Each frame is inChannels 2-byte samples; for example, 1200 bytes of 6-channel input is
        // 100 frames and a 400-byte stereo output. Bytes of a trailing partial frame are skipped
        // because the whole input is marked consumed below.
        int frames = input.remaining() / (inChannels * 2);
        ByteBuffer output = replaceOutputBuffer(frames * outChannels * 2);
        float[] mix = this.matrix;
        float[] samples = this.frame;
        for (int frameIndex = 0; frameIndex < frames; frameIndex++) {
            for (int in = 0; in < inChannels; in++) {
                samples[in] = input.getShort();
            }
            for (int out = 0; out < outChannels; out++) {
                float sum = 0.0f;
                for (int in = 0; in < inChannels; in++) {
                    sum += samples[in] * mix[(in * outChannels) + out];
                }
                // Clamped to the 16-bit range, so an overshoot saturates instead of wrapping.
                output.putShort((short) Math.max(-32768, Math.min(32767, Math.round(sum))));
            }
        }
        byteBuffer.position(byteBuffer.limit());
        output.flip();
    }
}
