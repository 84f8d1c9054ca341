/*
 * Callback keyed by kind. Case 0 writes an mdhd payload with the number as its timescale, and
 * case 2 writes only the number as a u32 (the mfhd sequence number). Case 3 checks whether a pair's
 * second value is at least the stored number. Any other value throws an out-of-bounds error that
 * names that number.
 */
package com.example.beam.mobile.cast

import kotlin.Pair

class NumberBody(private val value: Int, private val kind: Int) : Function1<Any?, Any?> {
    fun invoke(out: Box) = when (kind) {
        // mdhd payload: times, timescale, duration, packed language code
        0 -> {
            out.u32(0)
            out.u32(0)
            out.u32(value.toLong())
            out.u32(0)
            out.u16(0x55c4)
            out.u16(0)
        }

        else -> {
            out.u32(value.toLong())
        }
    }

    override fun invoke(arg: Any?): Any? = when (kind) {
        0, 2 -> invoke(arg as Box)
        3 -> {
            val pair = arg as Pair<*, Int>
            pair.second >= value
        }

        else -> throw IndexOutOfBoundsException("Collection doesn't contain element at index $value.")
    }
}
