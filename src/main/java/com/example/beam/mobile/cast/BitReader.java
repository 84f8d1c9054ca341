/*
 * Reads bits most-significant first from a byte array by a running bit position, and decodes
 * unsigned exp-Golomb codes.
 */
package com.example.beam.mobile.cast;

/** MSB-first bit reader with exp-Golomb decoding. */
public final class BitReader {
    public final byte[] data;
    public int pos;

    public BitReader(byte[] data) {
        this.data = data;
    }

    public int bit() {
        int b = (data[pos >>> 3] >> (7 - (pos & 7))) & 1;
        pos += 1;
        return b;
    }

    public int bits(int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 1) | bit();
        }
        return v;
    }

    public void skip(int n) {
        pos += n;
    }

    public int ue() {
        int zeros = 0;
        while (bit() == 0) {
            if (++zeros >= 32) throw new IllegalStateException("bad exp-Golomb");
        }
        // Bits 00101 give two zeros, then bits(2) = 1, so (1 << 2) − 1 + 1 = 4; a lone 1 gives 0.
        return zeros == 0 ? 0 : (1 << zeros) - 1 + bits(zeros);
    }
}
