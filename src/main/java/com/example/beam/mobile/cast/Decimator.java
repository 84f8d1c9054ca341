/*
 * Lowers the rate of interleaved stereo by a whole ratio for AudioTranscoder: each output sample is
 * the mean of `ratio` input samples, which also filters out what the lower rate can't hold. Output
 * sample k stands for input samples k × ratio to k × ratio + ratio − 1, so input before the first
 * multiple of the ratio is dropped, and a run cut by the end of a block goes on in the next one.
 */
package com.example.beam.mobile.cast;

import java.util.Arrays;

/** Divides the sample rate of a stream that starts at input sample [start] by [ratio]. */
final class Decimator {
    private final int ratio;
    /** The output position of the first sample that process returns. */
    final long firstOut;
    private long skip;
    private int count;
    private int left;
    private int right;

    Decimator(long start, int ratio) {
        this.ratio = ratio;
        this.firstOut = Math.floorDiv(start + ratio - 1, ratio);
        this.skip = firstOut * ratio - start;
    }

    /** The next block of the stream at the lower rate. */
    short[] process(short[] in) {
        short[] out = new short[(in.length / 2 / ratio + 1) * 2];
        int n = 0;
        for (int i = 0; i + 1 < in.length; i += 2) {
            if (skip > 0) {
                skip--;
                continue;
            }
            left += in[i];
            right += in[i + 1];
            if (++count == ratio) {
                out[n++] = (short) (left / ratio);
                out[n++] = (short) (right / ratio);
                left = 0;
                right = 0;
                count = 0;
            }
        }
        return Arrays.copyOf(out, n);
    }
}
