/*
 * Callback keyed by classId. Case 0 writes an mdhd payload, and case 2 writes only the timescale
 * as a u32. Case 3 checks whether a pair's second value is at least the stored number. Any other
 * value throws an out-of-bounds error that names that number.
 */
package com.example.beam.mobile.cast

import kotlin.Pair

class TimescaleLambda(private val timescale: Int, private val classId: Int) : Function1<Any?, Any?> {
    fun invoke(p1: Box) = when (classId) {
        // mdhd payload: times, timescale, duration, packed language code
        0 -> {
            p1.u32(0)
            p1.u32(0)
            p1.u32(timescale.toLong())
            p1.u32(0)
            p1.u16(0x55c4)
            p1.u16(0)
        }

        else -> {
            p1.u32(timescale.toLong())
        }
    }

    override fun invoke(o: Any?): Any? = when (classId) {
        0, 2 -> invoke(o as Box)
        3 -> {
            val p1 = o as Pair<*, Int>
            p1.second >= timescale
        }

        else -> throw IndexOutOfBoundsException("Collection doesn't contain element at index $timescale.")
    }
}
