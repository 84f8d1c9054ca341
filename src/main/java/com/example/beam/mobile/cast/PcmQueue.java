/*
 * Interleaved 16-bit PCM waiting for the AAC encoder. push appends part of a decoded block, and
 * take moves samples out into an encoder input buffer. The array is compacted, or grown, when a
 * push would run past its end.
 */
package com.example.beam.mobile.cast;

import java.nio.ByteBuffer;

/** A queue of 16-bit samples between the decoder and the encoder of AudioTranscoder. */
final class PcmQueue {
    private short[] buf = new short[16384];
    /** Index where the next push writes; write − read shorts are held. */
    int write;
    /** Index of the next short that take hands out. */
    int read;

    /** Appends src[from, to). */
    void push(short[] src, int from, int to) {
        int n = to - from;
        if (write + n > buf.length) {
            int held = write - read;
            short[] next = held + n > buf.length ? new short[Math.max(buf.length * 2, held + n)] : buf;
            System.arraycopy(buf, read, next, 0, held);
            buf = next;
            read = 0;
            write = held;
        }
        System.arraycopy(src, from, buf, write, n);
        write += n;
    }

    /** Writes [frames] stereo samples into [out] from its position, in its byte order. */
    void take(int frames, ByteBuffer out) {
        out.asShortBuffer().put(buf, read, frames * 2);
        read += frames * 2;
    }
}
