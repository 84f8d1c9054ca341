/*
 * Produces stereo AAC-LC frames for a frame range of one track. A demuxer chosen by track.media3
 * feeds a PCM decoder. Each decoded block is downmixed by stereo(), optionally decimated, trimmed
 * to a frame-aligned feed origin and held in a pending buffer, which the platform AAC encoder
 * consumes. encode() runs every stage in one polling loop that steps decoder feed, decoder drain,
 * encoder input and encoder output, in that order. The loop ends when the encoder signals end of
 * stream, when the range is complete or when a 45-second deadline passes. Encoder outputs are
 * numbered from the feed origin's frame, and only those inside the requested range are returned,
 * with the index of the first.
 */
package com.example.beam.mobile.cast;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/**
 * Re-encodes a track's audio to stereo AAC-LC, addressed by 1024-sample frame index.
 *
 * Decoding starts ahead of the requested range so the encoder is primed by the time it reaches
 * it; encoded frames outside the range are discarded.
 */
public final class AudioTranscoder {
    /** Bitrate of the AAC encoder, in kbit/s. */
    private static final int KBPS = 192;

    /**
     * Its index selects the stream for the demuxer, its media3 flag picks the demuxer type, and it
     * is handed to whichever decoder is built.
     */
    public final Track track;
    public final String path;
    /**
     * Output sample rate in Hz; every frame index and timestamp in encode() is computed at this
     * rate, and decoded audio must arrive at this rate or at exactly 2 to 4 times it.
     */
    public final int rate;
    public final boolean usesFfmpeg;

    /** Falls back to the FFmpeg decoder when the platform has none for the track. */
    public AudioTranscoder(String path, Track track, int rate) {
        this.path = path;
        this.track = track;
        this.rate = rate;
        // Decided once per instance from Prober.hasDecoder, so every encode() call builds the same
        // decoder type.
        usesFfmpeg = !Prober.hasDecoder(track);
    }

    /** Samples per AAC-LC frame. */
    private static final int FRAME_SAMPLES = 1024;

    /**
     * Encodes frames [startFrame, endFrame). Returns the index of the first frame produced
     * ([startFrame] if none was) and the frames. A failure is logged and yields what was
     * encoded up to that point.
     */
    public Pair<Long, List<byte[]>> encode(long startFrame, long endFrame) {
        PcmDecoder decoder = null;
        Demux demux = null;
        MediaCodec codec = null;
        // Stays -1 until the first in-range frame is kept; the return value then falls back to
        // startFrame.
        long firstEncoded = -1L;
        var frames = new ArrayList<byte[]>();
        try {
            if (track.media3) {
                demux = new MkvReader(path, track.index);
            } else {
                demux = new PlatformDemux(path, track.index);
            }
            // Start about one second of frames early so the encoder is primed at the range.
            long seekFrameBase = RangesKt.coerceAtLeast(
                    startFrame - (long) Math.ceil(rate / (double) FRAME_SAMPLES), 0L);
            // At 48000 Hz the lead is ceil(48000 / 1024) = 47 frames, so startFrame 100 gives
            // seekFrameBase 53 and feedOrigin 53 × 1024 = 54272; startFrame 20 gives -27, which
            // coerceAtLeast turns into 0.
            long feedOrigin = seekFrameBase * FRAME_SAMPLES; // first sample fed to the encoder
            // Seek a further 200 ms back so decoding reaches the feed origin.
            demux.seekTo(RangesKt.coerceAtLeast(
                    FRAME_SAMPLES * 1_000_000L * seekFrameBase / rate - 200_000L, 0L));
            // The seek above is in microseconds: for seekFrameBase 53 at 48000 Hz it is 54272 ×
            // 10^6 / 48000 = 1130666, minus 200000 gives 930666.
            boolean fromStart = startFrame == 0L;
            // Both decoder kinds are driven only through feed, drain and close below.
            decoder = usesFfmpeg ? new FfmpegPcm(track, fromStart) : new CodecPcm(track, fromStart);
            // Encoder is stereo at rate, AAC-LC, KBPS × 1000 = 192000 bit/s, with input of up to
            // 64 KiB per buffer; configure must precede start, and both must precede any dequeue.
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    rate, 2);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, KBPS * 1000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // One BufferInfo is reused for every output dequeue; its flags, size and offset
            // describe only the buffer just dequeued.
            var info = new MediaCodec.BufferInfo();
            // Interleaved stereo samples decoded but not yet queued to the encoder.
            var pending = new PcmQueue();
            // How many samples to feed the encoder at most, counted from the feed origin.
            long stopSamples = endFrame == Long.MAX_VALUE ? Long.MAX_VALUE :
                    (endFrame - seekFrameBase + 3) * FRAME_SAMPLES;
            // stopSamples reaches three frames past endFrame: with seekFrameBase 53 and endFrame
            // 200 it is (200 − 53 + 3) × 1024 = 153600, while an open range (Long.MAX_VALUE) has
            // no limit. The deadline is 45000 ms of elapsedRealtime, checked once per pass.
            long drainBy = SystemClock.elapsedRealtime() + 45000;
            boolean outputDone = false;
            // -1 means no block has been decoded yet, which keeps endAfter false until the first
            // block fixes the timeline.
            long nextInputFrame = -1; // sample position of the next decoded sample, from its PTS
            Decimator decimator = null;
            boolean decodeDone = false;
            boolean sourceDrained = false;
            // Counts non-config encoder outputs, each taken as one frame numbered seekFrameBase +
            // emitted.
            long emitted = 0; // frames the encoder has put out
            boolean inputDone = false;
            // Counts stereo samples, not AAC frames, and is compared directly with stopSamples.
            long fedFrames = 0; // stereo samples queued to the encoder
            // Each pass runs four stages in order and sleeps only when none of them made progress.
            while (!outputDone) {
                if (SystemClock.elapsedRealtime() >= drainBy) {
                    // Give up at the deadline and keep what has been encoded.
                    break;
                }
                boolean progress = false;
                // At most 32 feed calls per pass, so the later stages are not starved; NO_ROOM
                // stops feeding until the decoder's output is drained.
                for (int fed = 0; !decodeDone && fed < 32; fed++) {
                    // Tell the decoder to end once it has decoded well past the range.
                    boolean endAfter = nextInputFrame >= 0 && stopSamples != Long.MAX_VALUE &&
                            nextInputFrame - feedOrigin >= stopSamples + 2048;
                    // In the example, endAfter turns true once nextInputFrame reaches 54272 +
                    // 153600 + 2048 = 209920, two frames of margin beyond the feed limit.
                    Fed result = decoder.feed(demux, endAfter);
                    if (result == Fed.NO_ROOM) {
                        break;
                    }
                    progress = true;
                    // After END, feed() is not called again, but drain() continues until a block
                    // with end set arrives.
                    if (result == Fed.END) {
                        decodeDone = true;
                    }
                }
                // Decoder output into the ring buffer, as stereo at the output rate.
                while (!sourceDrained) {
                    PcmBlock got = decoder.drain();
                    if (got == null) {
                        break;
                    }
                    try {
                        // Empty or channel-less blocks are skipped but are still released and
                        // still checked for the end flag.
                        if (got.data != null && got.data.remaining() > 0 && got.channels > 0) {
                            int channels = got.channels;
                            // A sample frame holds one value per channel, 4 bytes each for float
                            // and 2 for 16-bit: 6-channel float is 24 bytes, so a 24576-byte block
                            // holds 1024 sample frames.
                            int bytesPerSampleFrame = (got.isFloat ? 4 : 2) * channels;
                            int sampleFrames = got.data.remaining() / bytesPerSampleFrame;
                            short[] pcm = stereo(got.data, sampleFrames, channels, got.isFloat);
                            if (nextInputFrame < 0) {
                                // The first block fixes the timeline: its position, the
                                // decimator, and a later feed origin if decoding began late.
                                nextInputFrame = MathKt.roundToLong(got.timeUs * got.rate / 1e6);
                                if (got.rate != rate) {
                                    // Only exact ratios 2, 3 or 4 pass: 96000 over 48000 gives 2,
                                    // while 44100 over 48000 gives ratio 0 and 88200 over 48000
                                    // gives 1, and both throw, which ends encoding.
                                    int ratio = got.rate / rate;
                                    if (2 > ratio || ratio >= 5 || ratio * rate != got.rate) {
                                        throw new IllegalArgumentException("decoded at " + got.rate +
                                                " Hz, encoding at " + rate + " Hz");
                                    }
                                    decimator = new Decimator(nextInputFrame, ratio);
                                }
                                if (decimator != null) {
                                    // From here nextInputFrame counts samples after decimation,
                                    // starting at decimator.firstOut, so it is on the same scale
                                    // as feedOrigin.
                                    nextInputFrame = decimator.firstOut;
                                }
                                // If decoding began after the planned origin, the origin moves up
                                // to the next frame boundary: position 60000 gives ceil(58.59) =
                                // 59 and feedOrigin 60416, and stopSamples is recomputed from that
                                // base.
                                if (nextInputFrame > feedOrigin) {
                                    seekFrameBase = (long) Math.ceil(nextInputFrame / (double) FRAME_SAMPLES);
                                    feedOrigin = seekFrameBase * FRAME_SAMPLES;
                                    if (stopSamples != Long.MAX_VALUE) {
                                        stopSamples = (endFrame - seekFrameBase + 3) * FRAME_SAMPLES;
                                    }
                                }
                            }
                            if (decimator != null) {
                                pcm = decimator.process(pcm);
                            }
                            // pcm interleaves left and right, so its length is twice the sample
                            // count.
                            int sampleCount = pcm.length / 2;
                            // Samples before the feed origin are dropped.
                            long skip = RangesKt.coerceIn(feedOrigin - nextInputFrame, 0L,
                                    (long) sampleCount);
                            // Offsets are in shorts, hence the doubling; in the example a block
                            // starting at 44672 with feedOrigin 54272 drops up to 9600 samples, or
                            // the whole block if it is shorter.
                            pending.push(pcm, (int) skip * 2, sampleCount * 2);
                            // Advances by the full block, dropped samples included, so it keeps
                            // tracking the source position.
                            nextInputFrame += sampleCount;
                        }
                    } finally {
                        // Runs even when conversion or the rate check throws, so the block is
                        // always handed back.
                        got.release.invoke();
                    }
                    // The block flagged end stops further drains; the encoder stage then treats
                    // the source as drained.
                    if (got.end) {
                        sourceDrained = true;
                    }
                    progress = true;
                }
                while (!inputDone) {
                    // Once everything is fed or the limit is reached, end the stream so the
                    // encoder gives up its last frames.
                    long maxFrames = stopSamples - fedFrames;
                    // The gap between the write and read indexes is the number of shorts held in
                    // pending; halving it gives the stereo samples waiting.
                    int pendingSamples = (pending.write - pending.read) / 2;
                    boolean atEos = sourceDrained && pendingSamples == 0;
                    // Waiting for more decoded audio is the only case that leaves without queuing;
                    // once the limit is spent, end of stream is queued even if samples remain in
                    // pending.
                    if (maxFrames > 0 && !atEos && pendingSamples == 0) {
                        break;
                    }
                    // A zero timeout makes every dequeue a non-blocking poll; a negative index
                    // means no input buffer is free yet.
                    int inIndex = codec.dequeueInputBuffer(0L);
                    if (inIndex < 0) {
                        break;
                    }
                    progress = true;
                    // Timestamps follow samples fed: after 1024 samples from origin 54272 at 48000
                    // Hz the next buffer is stamped (54272 + 1024) × 10^6 / 48000 = 1152000 µs,
                    // and the end-of-stream buffer gets the position after the last sample.
                    long pts = (feedOrigin + fedFrames) * 1_000_000L / rate;
                    if (maxFrames > 0 && !atEos) {
                        ByteBuffer buf = codec.getInputBuffer(inIndex);
                        buf.clear();
                        // Native byte order is set before pending writes samples into the buffer.
                        buf.order(ByteOrder.nativeOrder());
                        // Each 16-bit stereo sample is 4 bytes, so a buffer takes at most capacity
                        // / 4 samples, also capped by the remaining limit and by what is pending.
                        int makeFrames = (int) Math.min(pendingSamples,
                                Math.min(maxFrames, (buf.capacity() / 4)));
                        pending.take(makeFrames, buf);
                        codec.queueInputBuffer(inIndex, 0, makeFrames * 4,
                                pts, 0);
                        fedFrames += makeFrames;
                    } else {
                        codec.queueInputBuffer(
                                inIndex, 0, 0, pts,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        );
                        // No more input is queued after this; only output collection continues.
                        inputDone = true;
                    }
                }
                while (!outputDone) {
                    int outIndex = codec.dequeueOutputBuffer(info, 0L);
                    // TRY_AGAIN_LATER ends this stage for the current pass.
                    if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    }
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        continue; // no frame to collect
                    }
                    // Any other negative code also ends the stage; there is no buffer to release.
                    if (outIndex < 0) {
                        break;
                    }
                    // Codec-config and empty buffers are not counted, so they do not shift frame
                    // numbering.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        // With base 53 and startFrame 100, the first 47 outputs are counted but
                        // discarded.
                        long index = seekFrameBase + emitted;
                        emitted += 1L;
                        if (index >= startFrame && index < endFrame) {
                            ByteBuffer out = codec.getOutputBuffer(outIndex);
                            if (out != null) {
                                byte[] bytes = new byte[info.size];
                                // Copies info.size bytes from info.offset into a fresh array, so
                                // nothing kept refers to the codec buffer after release.
                                out.position(info.offset);
                                out.get(bytes);
                                if (firstEncoded < 0) {
                                    firstEncoded = index;
                                }
                                frames.add(bytes);
                            }
                        }
                    }
                    // Every dequeued buffer is released, kept or not, so the encoder can reuse it.
                    codec.releaseOutputBuffer(outIndex, false);
                    // Output stops at encoder end of stream or once numbering reaches endFrame:
                    // base 53 and endFrame 200 finish after 147 outputs without waiting for the
                    // encoder to drain.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    } else if (endFrame != Long.MAX_VALUE && seekFrameBase + emitted >= endFrame) {
                        // Everything inside the range is out.
                        outputDone = true;
                    }
                    progress = true;
                }
                // An interrupt during this sleep throws and is handled like any other failure.
                if (!progress && !outputDone) {
                    Thread.sleep(1L); // wait for the codecs
                }
            }
        } catch (Exception e) {
            // The frames gathered before the exception are still returned.
            CastLog.INSTANCE.w("audio conversion (" + startFrame + '–' + endFrame + ", " +
                    frames.size() + " frames made)", e);
        } finally {
            // Best-effort release; failures here are ignored.
            if (decoder != null) {
                // Release order is decoder, encoder stop, encoder release, then demuxer, each
                // guarded separately so one failure does not skip the rest.
                try {
                    decoder.close();
                } catch (Throwable ignored) {
                }
            }
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Throwable ignored) {
                }
            }
            if (codec != null) {
                try {
                    codec.release();
                } catch (Throwable ignored) {
                }
            }
            if (demux != null) {
                try {
                    demux.close();
                } catch (Throwable ignored) {
                }
            }
        }
        // When no frame fell in the range, startFrame is reported with an empty list.
        return new Pair<>(firstEncoded < 0 ? startFrame : firstEncoded, frames);
    }

    /**
     * 16-bit interleaved stereo from 16-bit or float PCM, downmixing by channel count.
     */
    public static short[] stereo(ByteBuffer buffer, int sampleFrames, int channels, boolean isFloat) {
        // Two shorts per sample frame; the views read sampleFrames × channels values from the
        // buffer's current position, in the byte order the buffer has when the view is made,
        // without moving the buffer's own position.
        var samples = new short[sampleFrames * 2];
        var frame = new float[channels];
        FloatBuffer floats = isFloat ? buffer.asFloatBuffer() : null;
        ShortBuffer shorts = isFloat ? null : buffer.asShortBuffer();
        for (int i = 0; i < sampleFrames; i++) {
            for (int c = 0; c < channels; c++) {
                // 16-bit input is scaled by 1/32768 into [-1, 1); float input is used as is.
                frame[c] = floats != null ? floats.get()
                        : (float) shorts.get() / 32768f;
            }
            // Fold the extra channels into left and right at 0.707, channel 4 of 7 at 0.5.
            float left;
            float right;
            switch (channels) {
                // Mono is copied to both sides; two channels pass straight through.
                case 1 -> left = right = frame[0];
                case 2 -> {
                    left = frame[0];
                    right = frame[1];
                }
                case 3 -> {
                    left = frame[0] + 0.707f * frame[2];
                    right = frame[1] + 0.707f * frame[2];
                }
                case 4 -> {
                    left = frame[0] + 0.707f * frame[2];
                    right = frame[1] + 0.707f * frame[3];
                }
                case 5 -> {
                    left = frame[0] + 0.707f * (frame[2] + frame[3]);
                    right = frame[1] + 0.707f * (frame[2] + frame[4]);
                }
                case 6 -> {
                    left = frame[0] + 0.707f * (frame[2] + frame[4]);
                    right = frame[1] + 0.707f * (frame[2] + frame[5]);
                }
                case 7 -> {
                    left = frame[0] + 0.707f * (frame[2] + frame[5]) + 0.5f * frame[4];
                    right = frame[1] + 0.707f * (frame[2] + frame[6]) + 0.5f * frame[4];
                }
                // Eight or more channels mix indices up to 7; any beyond those are read but not
                // used.
                default -> {
                    left = frame[0] + 0.707f * (frame[2] + frame[4] + frame[6]);
                    right = frame[1] + 0.707f * (frame[2] + frame[5] + frame[7]);
                }
            }
            if (channels > 2) {
                // Halve downmixed sums to leave headroom before clipping.
                left *= 0.5f;
                right *= 0.5f;
            }
            // Clamped to [-1, 1], then the cast truncates: 6 channels all at 0.5 give 0.5 + 0.707
            // × 1.0 = 1.207, halved to 0.6035 and stored as 19774, while -1 maps to -32767.
            samples[i * 2] = (short) (RangesKt.coerceIn(left, -1f, 1f) * 32767f);
            samples[i * 2 + 1] = (short) (RangesKt.coerceIn(right, -1f, 1f) * 32767f);
        }
        return samples;
    }
}
