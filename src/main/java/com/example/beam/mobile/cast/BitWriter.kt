package com.example.beam.mobile.cast

import java.io.ByteArrayOutputStream

/** Writes bits most-significant first; whole bytes go to [out], and [n] counts the bits still waiting. */
class BitWriter {
    val out = ByteArrayOutputStream()
    var n = 0
    private var byte = 0

    /** Writes the low [count] bits of [value]. */
    fun bits(value: Int, count: Int) {
        for (i in count - 1 downTo 0) {
            byte = (byte shl 1) or ((value shr i) and 1)
            if (++n == 8) {
                out.write(byte)
                byte = 0
                n = 0
            }
        }
    }
}
